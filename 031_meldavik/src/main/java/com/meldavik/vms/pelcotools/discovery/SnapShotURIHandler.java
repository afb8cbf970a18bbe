/*
 * Answers one gRPC snapshot request for a data source and ends its response stream with a single
 * terminal call. The request id is looked up in the data store. For a video source whose device
 * has a site with a Serenity client, the handler first tries the snapshot link that the site
 * publishes. If that yields nothing, it fetches the image from the camera through its device
 * driver, and after a successful fetch it also marks the driver and the stored device state
 * online. Failures on either path are collected as a message and turned into a NOT_FOUND error in
 * one finally block, while a non-video source gets an empty image.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.google.common.base.Throwables;
import com.google.common.net.MediaType;
import com.google.protobuf.ByteString;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;
import com.meldavik.vms.pelcotools.utils.ImageTypeMapper;
import com.meldavik.vms.pelcotools.vxSite.SerenityClientRequestProcessor;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapShotURIHandler {

	private static final Logger LOG = LoggerFactory.getLogger(SnapShotURIHandler.class);

	private static final String EMPTY_STRING = "";

	private DataStoreManager dataStore;

	private DriverManager deviceManager;

	/**
	 * A handler is built for one request: the request and observer are set once in the constructor
	 * and used by both snapshot paths.
	 */
	private GetSnapshotRequest snapShotRequest;

	private StreamObserver<GetSnapshotResponse> responseObserver;

	private SiteRequestManager siteRequestManager;

	public SnapShotURIHandler(DataStoreManager dataStore, DriverManager deviceManager,
			SiteRequestManager siteRequestManager, GetSnapshotRequest snapshotRequest,
			StreamObserver<GetSnapshotResponse> responseObserver) {
		this.dataStore = dataStore;
		this.deviceManager = deviceManager;
		this.siteRequestManager = siteRequestManager;
		snapShotRequest = snapshotRequest;
		this.responseObserver = responseObserver;
	}

	/**
	 * Every path, the early returns included, passes through the finally block, which sends
	 * onError with the collected message when one was set and onCompleted otherwise; successful
	 * paths call onNext before that.
	 */
	public void getSnapShotImage() {
		Optional<DataSourceDbObject> dataSourceDbObject = dataStore.getDataSource(snapShotRequest.getId());
		// Starts empty so the non-video branch can send a zero-length snapshot.
		ByteBuffer snapShotImage = ByteBuffer.allocate(0);
		// Null means success; any non-null text becomes the NOT_FOUND description in the finally
		// block.
		String snapShotfailure = null;
		try {
			// A missing data source throws here and is caught by the outer handler, so the client
			// gets NOT_FOUND with "DataSource Not Found".
			DataSourceDbObject dataSourceDbObjectReceived = dataSourceDbObject
					.orElseThrow(() -> new DeviceNotAvailableException("DataSource Not Found"));
			if (dataSourceDbObjectReceived.getType().equals(DataSource.Type.VIDEO)) {

				DeviceDbObject deviceDbObject = dataSourceDbObjectReceived.getDevice();
				int requestedWidth = snapShotRequest.getWidth();

				// On success the VX path has already sent the image; returning still runs finally,
				// which completes the stream because no failure was set.
				if (tryGetSnapshotViaVx(dataSourceDbObjectReceived, deviceDbObject, requestedWidth)) {
					return;
				}

				// Checked only after the VX attempt, so a device that is unauthenticated or not in
				// an available state can still be served through its site.
				if (!isDeviceAvailable(deviceDbObject)) {
					throw new DeviceNotAvailableException(
							"Device not Authenticated or Reboot|Upgrade|Restore operation is Requested ");
				}

				if (deviceDbObject.getIp().isEmpty()) {
					throw new DeviceNotAvailableException("The IP for this device is not available");
				}

				String deviceId = deviceDbObject.getId();
				InetAddress deviceIp = deviceDbObject.getIp().get();
				LOG.debug("Getting SnapShot image for {}", deviceIp);

				try {
					Optional<DeviceDriver> driver = deviceManager.getDriverFromDeviceId(deviceId);
					if (driver.isPresent()) {
						// Takes the first camera whose id is a prefix of the data source id, e.g.
						// a camera "cam1" matches a source "cam1-video0"; with no match it throws
						// "No such DataSource".
						CameraDevice cameraDevice = driver
								.orElseThrow(() -> new DriverNotFoundException(
										"Could not get proper driver for the device at " + deviceIp))
								.getCameraDevices().stream()
								.filter(c -> dataSourceDbObjectReceived.getId().startsWith(c.getId())).findFirst()
								.orElseThrow(() -> new DeviceNotAvailableException("No such DataSource"));
						try {
							// A width above zero is passed with height 0; a zero or negative width
							// passes an empty Optional, so no resolution is requested.
							Resolution res = null;
							if (requestedWidth > 0) {
								res = new Resolution(requestedWidth, 0);
							}
							snapShotImage = cameraDevice.getSnapShot(Optional.ofNullable(res));

							// A successful fetch shows the camera is reachable, so the driver's
							// online flag and a stored OFFLINE state are brought back in line.
							if (!driver.get().isOnline()) {
								driver.get().updateOnlineStatus();
							}

							if (deviceDbObject.getState() == DeviceState.OFFLINE) {
								dataStore.updateDeviceState(deviceId, DeviceState.ONLINE);
							}

						} catch (UnsupportedOperationException ex) {
							LOG.debug("Camera at {} does not support snapshots", deviceIp);
							snapShotfailure = "Unsupported";
							return;
						} catch (Exception e) {
							LOG.warn(
									"Failed to get snapshot, possibly because of HTTP/HTTPS change. "
											+ "Refreshing driver.",
									e);
							try {
								deviceManager.refreshDevice(deviceId);
								snapShotfailure = "Unknown error";
							} catch (Exception ex) {
								snapShotfailure = "Device is offline";
							}
							return;
						}

						// Capacity is checked rather than remaining, and array() hands over the
						// whole backing array, so the buffer must be array-backed and filled from
						// its start.
						if (snapShotImage.capacity() > 0) {
							byte[] snapShotImageBytes = snapShotImage.array();
							ByteString snapShotImageByteString = ByteString.copyFrom(snapShotImageBytes);
							String snapShotImageType = null;
							// get the snapshot image as an InputStream and use ImageIO to read the type of image
							try (ImageInputStream snapShotImageStream = ImageIO.createImageInputStream(new ByteArrayInputStream(snapShotImageBytes));) {
								// ImageIO detects the format from the bytes; if no reader
								// recognises them, the type stays null and is passed to the mapper
								// as is.
								Iterator<ImageReader> snapShotImageReaders = ImageIO.getImageReaders(snapShotImageStream);
								if (snapShotImageReaders.hasNext()) {
									ImageReader reader = snapShotImageReaders.next();
									snapShotImageType = reader.getFormatName();
								}
								// return the image in the response
								responseObserver.onNext(GetSnapshotResponse.newBuilder()
										.setSnapshot(snapShotImageByteString)
										.setType(ImageTypeMapper.getGRPCImageType(snapShotImageType)).build());
							} catch (IOException e) {
								snapShotfailure = "Error getting the snapshot image Type";
								LOG.warn("Exception occurred while generating from the SnapShotURI for device {}, {}",
										deviceIp, e);
							}
						} else {
							LOG.warn("An empty snapshot image was returned for device at {}", deviceIp);
							snapShotfailure = "Unable to retrieve Image";
							return;
						}

					} else {
						LOG.warn(
								"Failed to retrieve snapshot due to lack of driver for the device at {}",
								deviceIp);
						// Thrown only to reach the catch below, which turns its message into the
						// failure text.
						throw new DriverNotFoundException(
								"Could not get proper driver for the device at " + deviceIp);
					}
				} catch (DriverNotFoundException e) {
					LOG.warn("Driver not found for device at {} , got exception {}", deviceIp, e);
					snapShotfailure = e.getMessage();
				} catch (DriverException e) {
					// A DeviceNotAvailableException is rethrown so the outer catch reports it;
					// other driver errors are logged and their message is reported here.
					Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
					LOG.warn("Sending error, got exception", e);
					snapShotfailure = e.getMessage();
				}
			} else {
				LOG.warn("Snapshot requested for non-video DataSource");
				// The empty buffer's array has length zero, so the client receives an empty
				// snapshot with the type mapped from the empty string, followed by onCompleted.
				ByteString snapShotImageByteString = ByteString.copyFrom(snapShotImage.array());
				responseObserver.onNext(
						GetSnapshotResponse.newBuilder().setSnapshot(snapShotImageByteString)
								.setType(ImageTypeMapper.getGRPCImageType(EMPTY_STRING)).build());
			}
		} catch (DeviceNotAvailableException e) {
			snapShotfailure = e.getMessage();
		} finally {
			// Only one terminal call is made on the observer, after any onNext from the paths
			// above.
			if (snapShotfailure != null) {
				responseObserver.onError(Status.NOT_FOUND.withDescription(snapShotfailure).asException());
			} else {
				responseObserver.onCompleted();
			}
		}
	}

	/**
	 * Returns true only after it has sent the image with onNext; every other outcome, any
	 * exception included, returns false so the caller falls back to the driver. A device without a
	 * site id, or a site without a client, skips the request entirely.
	 */
	private boolean tryGetSnapshotViaVx(DataSourceDbObject dataSourceDbObjectReceived, DeviceDbObject deviceDbObject,
			int requestedWidth) {
		Optional<SerenityClient> clientOpt = deviceDbObject.getSiteId()
				.flatMap(siteRequestManager::getClientForSite);

		if (clientOpt.isPresent()) {
			try {
				Optional<com.meldavik.vms.serenity.types.DataSource> dsOpt = new SerenityClientRequestProcessor(
						clientOpt.get()).getSerenityDataSource(snapShotRequest.getId());
				Optional<URI> snapshotUri = dsOpt
						.flatMap(ds -> ds.getLinkUri(com.meldavik.vms.serenity.types.DataSource.Rel.SNAPSHOT));
				if (snapshotUri.isPresent()) {
					UriBuilder uriBuilder = UriBuilder.fromUri(snapshotUri.get());
					if (requestedWidth > 0) {
						// For example, a width of 640 adds width=640 to the snapshot link's query;
						// a zero width leaves the link unchanged.
						uriBuilder.queryParam("width", requestedWidth);
					}
					URI uriWithQP = uriBuilder.build();

					// The try-with-resources closes the Serenity response after its body has been
					// read or the failure has been logged.
					try (SerenityResponse resp = clientOpt.get().requestUri(uriWithQP).get(MediaType.ANY_IMAGE_TYPE)) {
						if (resp.getResponseCode() == 200) {
							// The image type comes from the upper-cased Content-Type subtype, so
							// "image/jpeg" is mapped as "JPEG"; the body stream is read fully into
							// the snapshot bytes.
							responseObserver.onNext(GetSnapshotResponse.newBuilder()
									.setType(ImageTypeMapper.getGRPCImageType(MediaType.parse(resp.getResponseHeader("Content-Type")).subtype().toUpperCase(Locale.ROOT)))
									.setSnapshot(ByteString.readFrom(resp.getResponseEntity(InputStream.class)))
									.build());
							return true;
						} else {
							LOG.warn("Failed to get snapshot from VX for {} -- {}: {}", dataSourceDbObjectReceived.getId(),
									resp.getResponseCode(), resp.getResponseData());
						}
					}
				}
				return false;
			} catch (Exception ex) {
				LOG.warn("Failed to get snapshot from VX for {}", dataSourceDbObjectReceived.getId(), ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * Both must hold: the status set lacks UNAUTHENTICATED and the stored state reports itself
	 * available.
	 */
	private boolean isDeviceAvailable(DeviceDbObject deviceDbObject) {
		return !(deviceDbObject.getStatus().contains(Device.Status.UNAUTHENTICATED)) && deviceDbObject.getState().isAvailable();
	}
}
