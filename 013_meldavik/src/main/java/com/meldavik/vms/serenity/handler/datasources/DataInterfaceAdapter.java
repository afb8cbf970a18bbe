/*
 * Declares how a data source's stored interfaces are turned into API data interfaces, with an
 * overload that takes an encoding id. It also supplies static helpers that implementations share:
 * one ranks streams from best to worst quality, and one builds a single DataInterface from a
 * stored interface plus an endpoint. Ranking compares codec rank, then pixel area, then frame
 * rate, then bit rate, each in descending order.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DataInterfaceAdapter {

  String primary = "primary";
  String secondary = "secondary";

  Collection<DataInterface> buildDataInterfaces(DataSourceInfo dataSource);

  Collection<DataInterface> buildDataInterfaces(DataSourceInfo dataSource, String encodingId);

  static ImmutableList<DataInterfaceInfo> orderStreamsByDecreasingQuality(DataSourceInfo camera) {

    return orderStreamsByDecreasingQuality(camera.getDataInterfaces().stream());
  }

  /**
   * Each comparison puts interface2 before interface1, so the list comes out in descending order.
   * Missing width, height or frame rate count as 0. For example, a 1920x1080 H264 stream (rank 3,
   * area 2073600) sorts before a 640x480 H264 stream, and both sort before any JPEG stream
   * whatever its size. Streams equal on all four keys keep their input order, because sorted is
   * stable on ordered streams.
   */
  static ImmutableList<DataInterfaceInfo> orderStreamsByDecreasingQuality(Stream<DataInterfaceInfo> interfaces) {

    return interfaces
      .sorted((interface1, interface2) -> ComparisonChain.start()
        .compare(rankFormat(interface2.getCodec()), rankFormat(interface1.getCodec()))
        .compare(interface2.getFrameHeight().orElse(0) * interface2.getFrameWidth().orElse(0),
          interface1.getFrameHeight().orElse(0) * interface1.getFrameWidth().orElse(0))
        .compare(interface2.getFrameRate().orElse(0d), interface1.getFrameRate().orElse(0d))
        .compare(interface2.getBitRate(), interface1.getBitRate())
        .result())
      .collect(ImmutableListCollector.create());
  }

  /**
   * H265, H264 and MPEG4 share the top rank 3, and JPEG gets 2. The invalid marker and any other
   * value get 1, so they sort last.
   */
  static int rankFormat(StreamFormatEnum format) {

    switch (format) {
      case H265:
      case H264:
      case MPEG4:
        return 3;
      case JPEG:
        return 2;
      case __INVALID:
      default:
        return 1;
    }
  }

  static DataInterface buildInterface(DataSourceInfo dataSource, DataInterfaceInfo dataInterface, URI endpoint, boolean multicast, StreamProtocolEnum protocolEnum) {

    Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
    links.put(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, endpoint);
    // Here an absent width, height or frame rate becomes null rather than 0, and the invalid codec
    // becomes null, so unknown values are left empty in the result. A stored encoding id string
    // wins. Otherwise the interface number is turned into a label, e.g. number 1 gives secondary
    // and number 3 gives 3.
    return DataInterface.builder()
      .multicast(multicast)
      .xResolution(dataInterface.getFrameWidth().orElse(null))
      .yResolution(dataInterface.getFrameHeight().orElse(null))
      .framerate(dataInterface.getFrameRate().orElse(null))
      .format(dataInterface.getCodec() == StreamFormatEnum.__INVALID ? null : dataInterface.getCodec())
      .bitrate(dataInterface.getBitRate())
      .renderType(RenderTypeEnum.fromValue(dataSource.getRenderType()))
      .dataEncodingId(dataInterface.getDataEncodingId()
        .orElse(getDataEncodingId(dataInterface.getNumber()).toString()))
      .protocol(protocolEnum)
      .addLinks(links)
      .build();
  }

  static DataEncodingId getDataEncodingId(int num) {

    return new DataEncodingId(num);
  }

}
