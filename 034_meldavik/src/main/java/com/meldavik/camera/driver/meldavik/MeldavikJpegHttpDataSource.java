package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.http.jpeg.JpegVideoDataSource;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;

/**
 * A Meldavik stream served as JPEG over HTTP, pulled at the frame rate the device's stream is configured for.
 */
public class MeldavikJpegHttpDataSource extends JpegVideoDataSource {

    public MeldavikJpegHttpDataSource(Client jaxRsClient, Host host, String id, Optional<Credentials> credentials,
                                      VideoEncoderConfiguration encoderConfig, URI uri) {
        super(jaxRsClient, host, id, uri, credentials.orElse(null), encoderConfig.getFramerate());
    }

    /**
     * Takes the stream's current URI and configuration.
     */
    public void update(VideoEncoderConfiguration encoderConfig, URI uri) {
        update(uri, encoderConfig.getFramerate());
    }
}
