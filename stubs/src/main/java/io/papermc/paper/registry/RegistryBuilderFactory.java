// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
