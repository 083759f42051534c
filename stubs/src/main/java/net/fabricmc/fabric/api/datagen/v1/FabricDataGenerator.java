// Stand-in for the Fabric loader: the data generator handed to a data-generation entry point.
package net.fabricmc.fabric.api.datagen.v1;

/**
 * Has no members; Fabric's class creates the packs that data providers fill.
 */
public class FabricDataGenerator {}
