/*
 * Checks a gzip-compressed tar firmware package against the camera's model and asks the camera,
 * over the SOAP software-update service, to install it. The manifest is extracted to a temporary
 * file and parsed, and the model check runs before anything is cached. The firmware and manifest
 * paths are then cached in SoftwareUpdateFileInfo under a random id, and the camera is given URLs
 * on the local handler that embed that id. firmwareHandlerURI may be rewritten during an update,
 * and the new host is kept for later calls.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.meldavik.MeldavikDriverException;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.schemas.service.softwareupdate._1.Update;
import com.meldavik.schemas.service.softwareupdate._1.UpdateResponse;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.UriBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class FirmwareClient {
   private static final String MANIFEST_FILE_NAME = "Manifest.xml";
   private static final String FIRMWARE_FILE_NAME = "update.ppm";
   private SoapService softwareUpdateClient;
   private URI firmwareHandlerURI;
   private String modelName;

   public FirmwareClient(SoapService softwareUpdateClient, URI firmwareHandlerURI, String modelName) {
      this.softwareUpdateClient = softwareUpdateClient;
      this.firmwareHandlerURI = firmwareHandlerURI;
      this.modelName = modelName;
   }

   /**
    * updateFirmware, getModules and getVersion dereference softwareUpdateClient without a null
    * check, so callers should check this first.
    */
   public boolean supportsUpdate() {
      return softwareUpdateClient != null;
   }

   public boolean updateFirmware(File firmwareFile) {
      try {
         Optional<File> manifestFile = extractManifest(firmwareFile);
         if (!manifestFile.isPresent()) {
            throw new MeldavikDriverException("Invalid firmware file, unable to extract manifest file");
         }

         // The host is resolved from the camera's own service endpoint, so the local address
         // chosen is the one the camera can reach.
         InetAddress cameraAddr = InetAddress.getByName(softwareUpdateClient.getServiceEndpoint().getHost());
         String bestLocalAddr = NetworkUtil.pickBestLocalAddressToCommunicateWith(cameraAddr,
                 NetworkUtil.INTERFACE_SUPPLIER.get()).getHostAddress();
         String currentLocalAddr = new Host(firmwareHandlerURI.getHost()).toAddress().toString();
         // The handler URI keeps its scheme, port and path; only the host is replaced.
         if (!bestLocalAddr.equals(currentLocalAddr)) {
            firmwareHandlerURI = UriBuilder.fromUri(firmwareHandlerURI).host(bestLocalAddr).build();
         }

         // For a base of .../Packages this gives .../Packages/<uuid>/Manifest.xml and
         // .../Packages/<uuid>/update.ppm, which fit the handler's {model}/{file} path.
         String webServiceURLFormat = new StringBuilder(this.firmwareHandlerURI.toString()).append("/%s/%s").toString();
         String uuid = UUID.randomUUID().toString();
         File manifest = manifestFile.get();

         ManifestHandler manifestParser = XMLFileParser.MANIFESTFILEPARSER.parseManifest(manifest);
         String modelNameInPpm = manifestParser.getModelName();

         String modelRegexInPpm = manifestParser.getModelRegex();
         // A non-empty regex from the manifest takes precedence and must match the whole model
         // name; otherwise the names must be equal. A failed check throws
         // IllegalArgumentException, which the catch block below does not wrap.
         if (modelRegexInPpm != null && !modelRegexInPpm.isEmpty()) {
            Preconditions.checkArgument(modelName.matches(modelRegexInPpm), "Invalid firmware family for camera");
         } else {
            Preconditions.checkArgument(modelNameInPpm.equals(modelName), "Invalid firmware for camera");
         }

         // The paths must be cached before the Update request is sent, because the camera fetches
         // both URLs by this id.
         SoftwareUpdateFileInfo.INSTANCE.cache(uuid, firmwareFile.getAbsolutePath(), manifest.getAbsolutePath());

         String manifestUrl = String.format(webServiceURLFormat, uuid, FirmwareClient.MANIFEST_FILE_NAME);
         String firmwareUrl = String.format(webServiceURLFormat, uuid, FirmwareClient.FIRMWARE_FILE_NAME);

         Update updateRequest = new Update();
         updateRequest.setModelName(modelNameInPpm);
         updateRequest.setManifestURL(manifestUrl);
         updateRequest.setUpdateURL(firmwareUrl);
         updateRequest.setBackoffInterval(1);
         UpdateResponse updateResponse = softwareUpdateClient.execute(updateRequest, UpdateResponse.class);

         // The result is true only when the response reports updating as exactly 1.
         return updateResponse.getUpdating() == 1;
      } catch (IOException|ParserConfigurationException|SAXException e) {
         throw new MeldavikDriverException("Failed to process firmware file", e);
      }
   }

   /**
    * The Optional is empty only when the firmware file does not exist.
    */
   private Optional<File> extractManifest(File firmwareFile) throws IOException {
      if (firmwareFile.exists()) {
         File tempFile = File.createTempFile("Manifest", ".xml");
         // The copy below reads only the bytes of the current tar entry, so the temp file holds
         // just the manifest.
         try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(firmwareFile)))) {
            ArchiveEntry entry = null;
            while ((entry = in.getNextEntry()) != null) {
               if (entry.getName().equalsIgnoreCase(MANIFEST_FILE_NAME)) {
                  tempFile.getParentFile().mkdirs();
                  try (OutputStream out = new FileOutputStream(tempFile)) {
                     IOUtils.copy(in, out);
                  }
                  break;
               }
               tempFile.setLastModified(entry.getLastModifiedDate().getTime());
            }
         }
         return Optional.of(tempFile);
      }
      return Optional.empty();
   }

   public GetModulesResponse getModules() {
      return softwareUpdateClient.execute(new GetModules(), GetModulesResponse.class);
   }

   public String getVersion() {
      // The version comes from a full GetModules round trip on each call.
      return getModules().getModuleCatalog().getPackageVersion();
   }
}
