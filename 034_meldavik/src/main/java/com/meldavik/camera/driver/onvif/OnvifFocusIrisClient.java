package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.onvif.ver10.schema.AbsoluteFocus;
import org.onvif.ver10.schema.AbsoluteFocusOptions;
import org.onvif.ver10.schema.ContinuousFocus;
import org.onvif.ver10.schema.ContinuousFocusOptions;
import org.onvif.ver10.schema.Exposure20;
import org.onvif.ver10.schema.ExposureMode;
import org.onvif.ver10.schema.ExposureOptions20;
import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.FocusMove;
import org.onvif.ver10.schema.FocusStatus20;
import org.onvif.ver10.schema.ImagingOptions20;
import org.onvif.ver10.schema.ImagingSettings20;
import org.onvif.ver10.schema.ImagingStatus20;
import org.onvif.ver10.schema.MoveOptions20;
import org.onvif.ver20.imaging.wsdl.GetImagingSettings;
import org.onvif.ver20.imaging.wsdl.GetImagingSettingsResponse;
import org.onvif.ver20.imaging.wsdl.GetMoveOptions;
import org.onvif.ver20.imaging.wsdl.GetMoveOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetOptions;
import org.onvif.ver20.imaging.wsdl.GetOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetStatus;
import org.onvif.ver20.imaging.wsdl.GetStatusResponse;
import org.onvif.ver20.imaging.wsdl.Move;
import org.onvif.ver20.imaging.wsdl.SetImagingSettings;
import org.onvif.ver20.imaging.wsdl.Stop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Focus and iris of one video source through the ONVIF imaging service. Focus moves continuously
 * (velocity) or to a position; the iris is set to a position in manual exposure, ONVIF having no
 * iris velocity. Device values are floats, exposed as integers scaled by 1000 like the PTZ client
 * does, so a speed range of -1..1 becomes -1000..1000. What the device offers is read once, at
 * construction: a client with no capability is not configured and goes unused.
 */
public class OnvifFocusIrisClient implements FocusIrisController {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifFocusIrisClient.class);

    private static final int SCALE_FACTOR = 1000;

    private final OnvifService imagingService;
    private final String videoSourceToken;
    private final Set<Capabilities> capabilities = EnumSet.noneOf(Capabilities.class);

    private Optional<FloatRange> focusSpeedRange = Optional.empty();
    private Optional<FloatRange> focusPositionRange = Optional.empty();
    private Optional<FloatRange> irisRange = Optional.empty();
    /**
     * The last focus velocity set; ONVIF reports only whether focus is moving.
     */
    private volatile int focusVelocity;

    public OnvifFocusIrisClient(OnvifService imagingService, String videoSourceToken) {
        this.imagingService = Objects.requireNonNull(imagingService);
        this.videoSourceToken = Objects.requireNonNull(videoSourceToken);
        readFocusOptions();
        readIrisOptions();
    }

    private void readFocusOptions() {
        try {
            GetMoveOptions request = new GetMoveOptions();
            request.setVideoSourceToken(videoSourceToken);
            Optional<MoveOptions20> options = Optional.ofNullable(
                    imagingService.invoker(request, GetMoveOptionsResponse.class).invoke())
                    .map(GetMoveOptionsResponse::getMoveOptions);
            focusSpeedRange = options.map(MoveOptions20::getContinuous).map(ContinuousFocusOptions::getSpeed);
            focusPositionRange = options.map(MoveOptions20::getAbsolute).map(AbsoluteFocusOptions::getPosition);
        } catch (Exception ex) {
            LOG.debug("GetMoveOptions failed for video source {} - {}", videoSourceToken, ex.getMessage());
        }
        focusSpeedRange.ifPresent(r -> {
            capabilities.add(Capabilities.GET_FOCUS_VELOCITY);
            capabilities.add(Capabilities.SET_FOCUS_VELOCITY);
        });
        focusPositionRange.ifPresent(r -> capabilities.add(Capabilities.SET_FOCUS_POSITION));
    }

    private void readIrisOptions() {
        try {
            GetOptions request = new GetOptions();
            request.setVideoSourceToken(videoSourceToken);
            Optional<ExposureOptions20> exposure = Optional.ofNullable(
                    imagingService.invoker(request, GetOptionsResponse.class).invoke())
                    .map(GetOptionsResponse::getImagingOptions)
                    .map(ImagingOptions20::getExposure);
            irisRange = exposure.map(ExposureOptions20::getIris);
        } catch (Exception ex) {
            LOG.debug("GetOptions failed for video source {} - {}", videoSourceToken, ex.getMessage());
        }
        irisRange.ifPresent(r -> capabilities.add(Capabilities.SET_IRIS_POSITION));
    }

    public boolean isConfigured() {
        return !capabilities.isEmpty();
    }

    public Set<Capabilities> getCapabilities() {
        return EnumSet.copyOf(capabilities);
    }

    /**
     * Zero stops the focus; any other value moves it continuously at that speed.
     */
    @Override
    public void setFocusVelocity(int velocity) {
        require(Capabilities.SET_FOCUS_VELOCITY);
        if (velocity == 0) {
            Stop request = new Stop();
            request.setVideoSourceToken(videoSourceToken);
            imagingService.noResponseInvoker(request).invoke();
        } else {
            ContinuousFocus continuous = new ContinuousFocus();
            continuous.setSpeed(unscale(velocity));
            FocusMove focus = new FocusMove();
            focus.setContinuous(continuous);
            move(focus);
        }
        focusVelocity = velocity;
    }

    @Override
    public int getFocusVelocity() {
        require(Capabilities.GET_FOCUS_VELOCITY);
        return focusVelocity;
    }

    @Override
    public void setFocusPosition(int position) {
        require(Capabilities.SET_FOCUS_POSITION);
        AbsoluteFocus absolute = new AbsoluteFocus();
        absolute.setPosition(unscale(position));
        FocusMove focus = new FocusMove();
        focus.setAbsolute(absolute);
        move(focus);
    }

    @Override
    public int getFocusPosition() {
        GetStatus request = new GetStatus();
        request.setVideoSourceToken(videoSourceToken);
        return Optional.ofNullable(imagingService.invoker(request, GetStatusResponse.class).invoke())
                .map(GetStatusResponse::getStatus)
                .map(ImagingStatus20::getFocusStatus20)
                .map(FocusStatus20::getPosition)
                .map(OnvifFocusIrisClient::scale)
                .orElseThrow(UnsupportedOperationException::new);
    }

    @Override
    public void setIrisVelocity(int velocity) {
        throw new UnsupportedOperationException("ONVIF imaging has no iris velocity");
    }

    @Override
    public int getIrisVelocity() {
        throw new UnsupportedOperationException("ONVIF imaging has no iris velocity");
    }

    /**
     * The iris is only set in manual exposure, so the exposure mode is switched to manual.
     */
    @Override
    public void setIrisPosition(int position) {
        require(Capabilities.SET_IRIS_POSITION);
        Exposure20 exposure = new Exposure20();
        exposure.setMode(ExposureMode.MANUAL);
        exposure.setIris(unscale(position));
        ImagingSettings20 settings = new ImagingSettings20();
        settings.setExposure(exposure);
        SetImagingSettings request = new SetImagingSettings();
        request.setVideoSourceToken(videoSourceToken);
        request.setImagingSettings(settings);
        imagingService.noResponseInvoker(request).invoke();
    }

    @Override
    public int getIrisPosition() {
        GetImagingSettings request = new GetImagingSettings();
        request.setVideoSourceToken(videoSourceToken);
        return Optional.ofNullable(imagingService.invoker(request, GetImagingSettingsResponse.class).invoke())
                .map(GetImagingSettingsResponse::getImagingSettings)
                .map(ImagingSettings20::getExposure)
                .map(Exposure20::getIris)
                .map(OnvifFocusIrisClient::scale)
                .orElseThrow(UnsupportedOperationException::new);
    }

    @Override
    public LimitPair getFocusVelocityLimits() {
        return toLimits(focusSpeedRange);
    }

    @Override
    public LimitPair getFocusPositionLimits() {
        return toLimits(focusPositionRange);
    }

    @Override
    public LimitPair getIrisVelocityLimits() {
        throw new UnsupportedOperationException("ONVIF imaging has no iris velocity");
    }

    @Override
    public LimitPair getIrisPositionLimits() {
        return toLimits(irisRange);
    }

    private void move(FocusMove focus) {
        Move request = new Move();
        request.setVideoSourceToken(videoSourceToken);
        request.setFocus(focus);
        imagingService.noResponseInvoker(request).invoke();
    }

    private void require(Capabilities capability) {
        if (!capabilities.contains(capability)) {
            throw new UnsupportedOperationException();
        }
    }

    private static LimitPair toLimits(Optional<FloatRange> range) {
        return range.map(r -> new LimitPair(scale(r.getMax()), scale(r.getMin())))
                .orElseThrow(UnsupportedOperationException::new);
    }

    private static int scale(float value) {
        return Math.round(value * SCALE_FACTOR);
    }

    private static float unscale(int value) {
        return (float) value / SCALE_FACTOR;
    }
}
