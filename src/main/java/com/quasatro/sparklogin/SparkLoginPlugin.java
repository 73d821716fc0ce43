/*
 * Bootstraps the login plugin: onEnable builds the database layer, DAO, messages, dialog factory,
 * auth and session services in that order. It then checks at runtime whether the pre-join
 * configuration event exists and registers listeners and commands. It also serves as a shared
 * registry that listeners reach through its public methods: per-UUID maps of in-progress
 * configuration connections and their audiences, per-UUID futures that a waiting connection holds
 * until they are completed or cancelled, and a set of UUIDs marked as handled before join. The
 * sparklogin admin command runs its database work asynchronously and, after a change, kicks the
 * target from both the configuration phase and the game. On disable it disconnects in-progress
 * connections, cancels pending futures and closes the database.
 */
package com.quasatro.sparklogin;

import com.quasatro.sparklogin.auth.AuthService;
import com.quasatro.sparklogin.auth.PostJoinAuthManager;
import com.quasatro.sparklogin.auth.SessionManager;
import com.quasatro.sparklogin.command.MigrateAuthMeCommand;
import com.quasatro.sparklogin.database.AccountDAO;
import com.quasatro.sparklogin.database.DatabaseManager;
import com.quasatro.sparklogin.dialog.DialogFactory;
import com.quasatro.sparklogin.dialog.Messages;
import com.quasatro.sparklogin.listener.ConnectionConfigureListener;
import com.quasatro.sparklogin.listener.DialogInputListener;
import com.quasatro.sparklogin.listener.PlayerDisconnectListener;
import com.quasatro.sparklogin.listener.PostJoinAuthListener;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as its own executor and tab completer for the sparklogin command; both are attached in
 * onEnable, so neither runs before the fields below are set.
 */
public class SparkLoginPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * These service fields are assigned once in onEnable, so every getter below returns null if
     * called before enable has reached the matching step.
     */
    private DatabaseManager databaseManager;
    private AccountDAO accountDAO;
    private Messages messages;
    private DialogFactory dialogFactory;
    private AuthService authService;
    private SessionManager sessionManager;

    // Dual dispatch mode infrastructure
    private final Map<UUID, PlayerConfigurationConnection> activeConnections = new ConcurrentHashMap<>();
    /**
     * Keyed the same way as activeConnections; registerActiveJoinConnection and
     * deregisterActiveJoinConnection always write and remove both maps together, so a UUID present
     * in one is expected to be present in the other.
     */
    private final Map<UUID, Audience> activeAudiences = new ConcurrentHashMap<>();
    /**
     * Holds at most one future per UUID; a second createPendingAuth for the same UUID replaces the
     * earlier entry in the map, so only the newest future can still be completed or cancelled
     * through it.
     */
    private final Map<UUID, CompletableFuture<Boolean>> pendingAuthFutures = new ConcurrentHashMap<>();
    private MigrateAuthMeCommand migrateAuthMeCommand;

    // Post-join authentication
    private PostJoinAuthManager postJoinAuthManager;

    // Pre-join dispatch support (runtime detection)
    private boolean preJoinSupported;
    /**
     * A concurrent set backed by ConcurrentHashMap so listener threads can add, test and remove
     * UUIDs without extra locking; nothing in this class removes entries except
     * clearPreJoinHandled.
     */
    private final java.util.Set<UUID> preJoinHandled = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public void onEnable() {
        getLogger().info("=================================================");
        getLogger().info("Initializing SparkLogin designed by ExampleDev...");
        getLogger().info("=================================================");

        // Writes the bundled config only when none exists yet, and runs before any component is
        // constructed, so the components created below have a config file to read.
        saveDefaultConfig();

        // Initialize Database Layer
        this.databaseManager = new DatabaseManager(this);
        // Initialized before the DAO is created, because the DAO receives this manager in its
        // constructor.
        this.databaseManager.initialize();

        // Initialize DAO and Messages
        this.accountDAO = new AccountDAO(this, databaseManager);
        this.messages = new Messages(this);

        // Initialize Dialog Factory
        this.dialogFactory = new DialogFactory(this);

        // Initialize Authentication Service and Session Manager
        this.authService = new AuthService(this);
        this.sessionManager = new SessionManager(this);

        // Initialize Command structures
        this.migrateAuthMeCommand = new MigrateAuthMeCommand(this);

        // Initialize Post-Join Auth Manager
        this.postJoinAuthManager = new PostJoinAuthManager();

        // Detect pre-join dispatch support
        this.preJoinSupported = isClassPresent(
                "io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent");
        // The event class is looked up by name through reflection, so the plugin still enables on
        // servers that lack it; the flag then decides whether the listener that depends on that
        // event is registered.
        getLogger().info("Pre-join Dialog API supported: " + preJoinSupported);

        // Register pre-join listener (only when API is available)
        if (preJoinSupported) {
            registerListener(new ConnectionConfigureListener(this));
        }

        // Register Dialog Input Listener
        registerListener(new DialogInputListener(this));

        // Register Disconnect Listener
        registerListener(new PlayerDisconnectListener(this));

        // Register Post-Join Auth Listener
        registerListener(new PostJoinAuthListener(this));

        // Register Command and TabCompleter
        Objects.requireNonNull(getCommand("sparklogin")).setExecutor(this);
        // getCommand returns null when the command is not declared in the plugin descriptor;
        // requireNonNull turns that into an exception that aborts onEnable, whereas the two
        // commands below are simply skipped when absent.
        Objects.requireNonNull(getCommand("sparklogin")).setTabCompleter(this);

        // Register other commands
        org.bukkit.command.PluginCommand changePassCmd = getCommand("changepassword");
        // Optional command: if it is not declared, no executor is set and enable continues
        // normally.
        if (changePassCmd != null) {
            changePassCmd.setExecutor(new com.quasatro.sparklogin.command.ChangePasswordCommand(this));
        }

        org.bukkit.command.PluginCommand accountsCmd = getCommand("accounts");
        if (accountsCmd != null) {
            accountsCmd.setExecutor(new com.quasatro.sparklogin.command.AccountsCommand(this));
        }

        getLogger().info("SparkLogin fully activated successfully!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down SparkLogin...");

        // Disconnect all active join connections gracefully
        net.kyori.adventure.text.Component shutdownKick = net.kyori.adventure.text.Component
                .text("Server is performing a reload or restarting. Please reconnect shortly.");
        // Iteration over a ConcurrentHashMap key set is weakly consistent, so an entry can be
        // removed between reading the key and calling get; the null check covers that gap.
        for (UUID uuid : activeConnections.keySet()) {
            PlayerConfigurationConnection conn = activeConnections.get(uuid);
            if (conn != null) {
                conn.disconnect(shutdownKick);
            }
        }
        // Both maps are cleared only after every connection has been told to disconnect, so no
        // connection is dropped from the registry before it gets the shutdown message.
        activeConnections.clear();
        activeAudiences.clear();

        // Cancel any pending auth futures
        for (var f : pendingAuthFutures.values()) {
            // Cancelling completes each future exceptionally with a CancellationException, which
            // releases anything still waiting on it instead of leaving it blocked after the plugin
            // is gone.
            f.cancel(false);
        }
        pendingAuthFutures.clear();

        // Close the database
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("SparkLogin disabled successfully.");
    }

    /**
     * Registers a core lifecycle listener into the Bukkit PluginManager.
     */
    private void registerListener(Listener listener) {
        // Registering with this plugin as owner ties each listener to the plugin, so Bukkit
        // unregisters it when the plugin is disabled.
        getServer().getPluginManager().registerEvents(listener, this);
    }

    // --- Getters for DAO, Messages, DialogFactory, AuthService, and SessionManager ---
    public AccountDAO getAccountDAO() {
        return accountDAO;
    }

    public Messages getMessages() {
        return messages;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public PostJoinAuthManager getPostJoinAuthManager() {
        return postJoinAuthManager;
    }

    public boolean isPreJoinSupported() {
        return preJoinSupported;
    }

    /**
     * Records that the pre-join path handled this UUID; the flag persists until
     * clearPreJoinHandled is called for that UUID.
     */
    public void markPreJoinHandled(UUID uuid) {
        preJoinHandled.add(uuid);
    }

    public boolean wasHandledByPreJoin(UUID uuid) {
        return preJoinHandled.contains(uuid);
    }

    public void clearPreJoinHandled(UUID uuid) {
        preJoinHandled.remove(uuid);
    }

    /**
     * Class.forName loads and initializes the class; only ClassNotFoundException counts as absent,
     * so any other loading error propagates to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    // --- Dual Dispatch Registry Methods ---

    public void registerActiveJoinConnection(UUID uuid, PlayerConfigurationConnection connection, Audience audience) {
        // put replaces any existing entry, so registering a UUID again overwrites both its
        // connection and its audience.
        activeConnections.put(uuid, connection);
        activeAudiences.put(uuid, audience);
    }

    /**
     * Removes only the connection and audience; any pending auth future and the pre-join flag for
     * the UUID are left untouched.
     */
    public void deregisterActiveJoinConnection(UUID uuid) {
        activeConnections.remove(uuid);
        activeAudiences.remove(uuid);
    }

    /**
     * Answers from the connection map alone, so the result turns false as soon as
     * deregisterActiveJoinConnection runs for the UUID.
     */
    public boolean isPlayerConnecting(UUID uuid) {
        return activeConnections.containsKey(uuid);
    }

    public PlayerConfigurationConnection getActiveConnection(UUID uuid) {
        return activeConnections.get(uuid);
    }

    public Audience getActiveAudience(UUID uuid) {
        return activeAudiences.get(uuid);
    }

    /**
     * The caller keeps the returned future and waits on it; the same instance is later completed
     * or cancelled by UUID through the two methods below.
     */
    public CompletableFuture<Boolean> createPendingAuth(UUID uuid) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        pendingAuthFutures.put(uuid, future);
        return future;
    }

    public void completePendingAuth(UUID uuid, boolean success) {
        // remove is atomic on the concurrent map, so when completion and cancellation race for one
        // UUID only the first call gets the future; the later call finds null and does nothing.
        CompletableFuture<Boolean> future = pendingAuthFutures.remove(uuid);
        if (future != null) {
            future.complete(success);
        }
    }

    /**
     * Uses the same remove-then-act pattern as completePendingAuth, so cancelling after
     * completion, or twice, is a no-op.
     */
    public void cancelPendingAuth(UUID uuid) {
        CompletableFuture<Boolean> future = pendingAuthFutures.remove(uuid);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before any argument parsing, so it guards every subcommand,
        // including migrate; returning true keeps Bukkit from also printing the usage text.
        if (!sender.hasPermission("sparklogin.admin")) {
            net.kyori.adventure.text.Component noperm = messages.getComponent("general.no-permission",
                    "<red>You do not have permission to execute this command.</red>");
            sender.sendMessage(noperm);
            return true;
        }

        // With no arguments the command prints the subcommand list and reports success.
        if (args.length == 0) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("§6[SparkLogin] §eCommands:"));
            sender.sendMessage(
                    net.kyori.adventure.text
                            .Component
                            .text("§7- §f/sparklogin reload §7| §eReload configurations"));
            sender.sendMessage(
                    net.kyori.adventure.text.Component
                            .text("§7- §f/sparklogin unregister <name/uuid> §7| §eDeletes user account"));
            sender.sendMessage(
                    net.kyori.adventure.text.Component.text(
                            "§7- §f/sparklogin resetpassword <name/uuid> §7| §eForces re-registration"));
            sender.sendMessage(
                    net.kyori.adventure.text.Component
                            .text("§7- §f/sparklogin info <name/uuid> §7| §eShows account details"));
            sender.sendMessage(
                    net.kyori.adventure.text.Component
                            .text("§7- §f/sparklogin migrate authme §7| §eMigrate AuthMe accounts"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads the config file from disk, then reloads the language file so message
            // lookups pick up edited text; the confirmation below is built after the reload and
            // therefore uses the new language file.
            reloadConfig();
            messages.loadLanguageFile();
            net.kyori.adventure.text.Component reloaded = messages.getComponent("general.reload-success",
                    "<green>Configuration and localization properties successfully reloaded!</green>");
            sender.sendMessage(reloaded);
            return true;
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            if (args.length < 2) {
                sender.sendMessage(
                        net.kyori.adventure.text.Component
                                .text("§cUsage: /sparklogin unregister <player_name_or_uuid>"));
                return true;
            }
            String target = args[1];
            // A null result ends the command here, and this method prints nothing further for it.
            UUID targetUuid = accountDAO.resolveUuid(sender, target);
            if (targetUuid == null)
                return true;

            sender.sendMessage(
                    net.kyori.adventure.text.Component.text("§eQuerying database for record deletion..."));
            // deleteAccount returns a future, so onCommand returns right away and the callbacks
            // below run later, when the deletion finishes, on whichever thread completes that
            // future.
            accountDAO.deleteAccount(targetUuid)
                    .thenAccept(deleted -> {
                        if (deleted) {
                            sender.sendMessage(
                                    net.kyori.adventure.text.Component
                                            .text("§aSuccessfully unregistered profile uuid: " + targetUuid));
                            // Kick target if they are actively connected
                            PlayerConfigurationConnection activeConn = activeConnections.get(targetUuid);
                            if (activeConn != null) {
                                activeConn.disconnect(net.kyori.adventure.text.Component.text(
                                        "§cYour account has been removed by an administrator. Please register again."));
                                // Deregistering after the disconnect keeps the registry from still
                                // holding a connection that has just been closed.
                                deregisterActiveJoinConnection(targetUuid);
                            }
                            Player onlinePlayer = org.bukkit.Bukkit.getPlayer(targetUuid);
                            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                onlinePlayer.kick(
                                        net.kyori.adventure.text.Component.text(
                                                "§cYour account has been removed by an administrator. Please register again."));
                            }
                        } else {
                            sender.sendMessage(
                                    net.kyori.adventure.text.Component
                                            .text("§cNo profile registration record found for uuid: "
                                                    + targetUuid));
                        }
                    })
                    .exceptionally(err -> {
                        // When the delete future fails, the dependent thenAccept stage completes
                        // with a CompletionException that wraps the cause, so the text printed
                        // here comes from that wrapper. Errors thrown inside the thenAccept
                        // callback also end up here.
                        sender.sendMessage(
                                net.kyori.adventure.text.Component
                                        .text("§cDatabase error deleting account: " + err.getMessage()));
                        return null;
                    });
            return true;
        }

        if (args[0].equalsIgnoreCase("resetpassword")) {
            if (args.length < 2) {
                sender.sendMessage(
                        net.kyori.adventure.text.Component
                                .text("§cUsage: /sparklogin resetpassword <player_name_or_uuid>"));
                return true;
            }
            String target = args[1];
            UUID targetUuid = accountDAO.resolveUuid(sender, target);
            if (targetUuid == null)
                return true;

            sender.sendMessage(
                    net.kyori.adventure.text.Component.text("§eResetting password for " + target + "..."));
            // The reset future carries no value, so success is reported whenever the stage
            // completes normally; the target is then kicked from the game first and from the
            // configuration phase second.
            accountDAO.resetPassword(targetUuid)
                    .thenAccept(
                            v -> {
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component.text("§aPassword for " + target
                                                + " has been reset. They will be prompted to re-register on next join."));

                                // Kick if target is online
                                Player onlinePlayer = org.bukkit.Bukkit.getPlayer(targetUuid);
                                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                    onlinePlayer.kick(
                                            net.kyori.adventure.text.Component.text(
                                                    "§cYour password has been reset by an administrator. Please reconnect to register again."));
                                }
                                // Same configuration-phase disconnect and deregistration as in
                                // unregister, so a target still in the join dialog cannot keep
                                // going with the old password state.
                                PlayerConfigurationConnection activeConn = activeConnections.get(targetUuid);
                                if (activeConn != null) {
                                    activeConn.disconnect(net.kyori.adventure.text.Component.text(
                                            "§cYour password has been reset by an administrator. Please reconnect to register again."));
                                    deregisterActiveJoinConnection(targetUuid);
                                }
                            })
                    .exceptionally(
                            err -> {
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§cDatabase error resetting password: " + err.getMessage()));
                                return null;
                            });
            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            if (args.length < 2) {
                sender.sendMessage(
                        net.kyori.adventure.text.Component.text("§cUsage: /sparklogin info <player_name_or_uuid>"));
                return true;
            }
            String target = args[1];
            UUID targetUuid = accountDAO.resolveUuid(sender, target);
            if (targetUuid == null)
                return true;

            sender.sendMessage(net.kyori.adventure.text.Component.text("§eLooking up account information..."));
            accountDAO.getAccount(targetUuid)
                    .thenAccept(
                            account -> {
                                // A null account means no row exists for the resolved UUID;
                                // returning early skips the whole report.
                                if (account == null) {
                                    sender.sendMessage(
                                            net.kyori.adventure.text.Component
                                                    .text("§cNo account found for uuid: " + targetUuid));
                                    return;
                                }
                                // The pattern is applied in the JVM default time zone, and the
                                // stored times are passed to Date as epoch milliseconds; for
                                // example, a value of 0 prints as 1970-01-01 00:00:00 when the
                                // zone is UTC.
                                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§6======= SparkLogin Account Info ======="));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§7UUID: §f" + account.getUuid()));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§7Username: §f" + account.getUsername()));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Registered: §f"
                                                                + sdf.format(
                                                                        new java.util.Date(
                                                                                account
                                                                                        .getRegisteredAt()))));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§7Last Login: §f"
                                                        + sdf.format(new java.util.Date(account.getLastLogin()))));
                                // Both IP fields can be null in stored records, so N/A is shown in
                                // their place instead of the text null.
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Registration IP: §f"
                                                                + (account.getRegistrationIp() != null
                                                                        ? account.getRegistrationIp()
                                                                        : "N/A")));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Last Login IP: §f"
                                                                + (account.getLastLoginIp() != null
                                                                        ? account.getLastLoginIp()
                                                                        : "N/A")));
                                // These two lines report only whether the hash and the token are
                                // non-null; they do not read the hash or check the token's
                                // validity.
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Has Password: §f"
                                                                + (account.getPasswordHash() != null)));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Session Active: §f"
                                                                + (account.getSessionToken() != null)));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§7Requires Re-registration: §f"
                                                                + account.isRequiresRegistration()));
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text("§6========================================="));
                            })
                    .exceptionally(
                            err -> {
                                sender.sendMessage(
                                        net.kyori.adventure.text.Component
                                                .text(
                                                        "§cDatabase error looking up account: "
                                                                + err.getMessage()));
                                return null;
                            });
            return true;
        }

        if (args[0].equalsIgnoreCase("migrate")) {
            // The full argument array, including migrate at index 0, is handed over, and that
            // command's return value becomes this command's result.
            return this.migrateAuthMeCommand.execute(sender, args);
        }

        // An unknown subcommand returns false, which makes Bukkit print the usage text declared
        // for the command.
        return false;
    }

    @Override
    public java.util.List<String> onTabComplete(
            CommandSender sender, Command command, String alias, String[] args) {
        // Players without the admin permission get no suggestions, so the subcommand names are
        // hidden from them too.
        if (!sender.hasPermission("sparklogin.admin")) {
            return java.util.Collections.emptyList();
        }

        java.util.List<String> list = new java.util.ArrayList<>();
        if (args.length == 1) {
            // Matching is a lowercase prefix test, and an empty string is a prefix of every word;
            // for example, input re suggests reload and resetpassword, and an empty first argument
            // suggests all five subcommands.
            String input = args[0].toLowerCase();
            if ("reload".startsWith(input)) {
                list.add("reload");
            }
            if ("unregister".startsWith(input)) {
                list.add("unregister");
            }
            if ("resetpassword".startsWith(input)) {
                list.add("resetpassword");
            }
            if ("info".startsWith(input)) {
                list.add("info");
            }
            if ("migrate".startsWith(input)) {
                list.add("migrate");
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // For migrate, the only second-word suggestion is authme, offered under the same
            // prefix rule.
            if (sub.equals("migrate")) {
                String input = args[1].toLowerCase();
                if ("authme".startsWith(input)) {
                    list.add("authme");
                }
            } else if (sub.equals("unregister")
                    || sub.equals("resetpassword")
                    || sub.equals("info")) {
                String input = args[1].toLowerCase();
                // Names come from every player the server has on record, not only those online;
                // getName can return null for a player with no known name, hence the null check.
                // For example, input st matches Steve regardless of case.
                for (org.bukkit.OfflinePlayer op :
                        getServer().getOfflinePlayers()) {
                    String name = op.getName();
                    if (name != null && name.toLowerCase().startsWith(input)) {
                        list.add(name);
                    }
                }
            }
        }
        // Any other argument count returns an empty list, which gives no suggestions; returning
        // null instead would let Bukkit fall back to online player names.
        return list;
    }
}
