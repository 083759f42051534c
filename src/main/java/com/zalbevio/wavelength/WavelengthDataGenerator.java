package com.zalbevio.wavelength;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Fabric DataGenerator entrypoint for Wavelength.
 *
 * This class is a no-op placeholder.
 */
public class WavelengthDataGenerator implements DataGeneratorEntrypoint {

    /**
     * Fabric calls this only during a data generation run; adding no pack means the run produces
     * no generated files.
     */
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // No block loot tables, tag providers, or other data providers to register.
    }
}
