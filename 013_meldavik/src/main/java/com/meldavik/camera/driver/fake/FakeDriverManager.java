package com.meldavik.camera.driver.fake;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the driver management the fake driver factories, one for each fake driver configured. They
 * exist only when the program runs in the FAKER operating mode; in any other mode, or without the
 * server configuration, there are none.
 *
 * The fake drivers are configured as a JSON list of FakeDriverConfig in the configuration named
 * after this class (config-rw first, then load).
 */
@Component
public class FakeDriverManager implements Supplier<Set<DeviceDriverFactory>> {
    private static final Logger LOG = LoggerFactory.getLogger(FakeDriverManager.class);

    static final String CONFIG_NAME = FakeDriverManager.class.getName();

    private Optional<JudiConfiguration> judiConfiguration = Optional.empty();
    private volatile ImmutableSet<FakeDriverFactory> factories = ImmutableSet.of();

    @Inject(optional = true)
    public void setJudiConfiguration(JudiConfiguration judiConfiguration) {
        this.judiConfiguration = Optional.of(judiConfiguration);
    }

    @Activate
    public void start() {
        if (judiConfiguration.map(c -> c.getOperatingMode() == OperatingMode.FAKER).orElse(false)) {
            ImmutableSet.Builder<FakeDriverFactory> builder = ImmutableSet.builder();
            for (FakeDriverConfig config : readConfigs()) {
                LOG.info("Starting fake driver {}", config);
                builder.add(new FakeDriverFactory(config));
            }
            factories = builder.build();
        }
    }

    @Deactivate
    public void stop() {
        Suppressor.start().doSuppressedForEach(factories, FakeDriverFactory::close).suppress(LOG::warn);
        factories = ImmutableSet.of();
    }

    /**
     * The fake driver factories running now.
     */
    @Override
    public Set<DeviceDriverFactory> get() {
        return ImmutableSet.copyOf(factories);
    }

    /**
     * An unreadable configuration is reported and gives no fake drivers.
     */
    private static List<FakeDriverConfig> readConfigs() {
        Optional<Path> path = Stream.of(ConfigUtil.RW_CONFIG_DIRECTORY, ConfigUtil.STATIC_CONFIG_DIRECTORY)
                .map(dir -> dir.resolve(CONFIG_NAME + ".json"))
                .filter(p -> p.toFile().exists())
                .findFirst();
        if (!path.isPresent()) {
            LOG.warn("FAKER mode, but no fake drivers are configured in {}.json", CONFIG_NAME);
            return List.of();
        }
        ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
        try {
            return mapper.readValue(path.get().toFile(), new TypeReference<List<FakeDriverConfig>>() {
            });
        } catch (IOException e) {
            LOG.error("Failed to read the fake drivers from {}", path.get(), e);
            return List.of();
        }
    }
}
