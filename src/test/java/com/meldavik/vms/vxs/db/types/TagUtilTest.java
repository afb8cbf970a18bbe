package com.meldavik.vms.vxs.db.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.network.Ip;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Linking resources to tags (situation resources, tags): the link and unlink handlers report an
 * event only for a resource whose link actually changed.
 */
class TagUtilTest {

    @Test
    void reportsWhetherLinkingAndUnlinkingChangedTheTag() {
        TagInfo tag = TagInfo.builder().id("t1").name("lobby").build();
        DeviceInfo unnamed = DeviceInfo.builder().id("d1").ip(new Ip("127.0.0.1")).commissioned(false).deleted(false)
                .type(DeviceTypeEnum.CAMERA).state(DeviceStateEnum.ONLINE).model("m").vendor("v").version("1").build();

        assertTrue(TagUtil.addResource(unnamed, tag));
        assertFalse(TagUtil.addResource(unnamed, tag), "already linked");

        // a device without a name is still unlinked successfully
        TagUtil.UnlinkResult removed = TagUtil.unlink(tag, new ResourceRef("d1", ResourceTypeEnum.DEVICE));
        assertTrue(removed.success());
        assertEquals(Optional.empty(), removed.name());
        assertTrue(tag.getDevices().isEmpty());

        assertFalse(TagUtil.unlink(tag, new ResourceRef("d1", ResourceTypeEnum.DEVICE)).success());
    }
}
