package com.meldavik.vms.pelcotools.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;

import io.grpc.MethodDescriptor;
import io.grpc.MethodDescriptor.PrototypeMarshaller;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The embedded schema of the toolbox service parses and agrees with the generated message classes
 * and the service stub, as protoc output would.
 */
class MeldavikToolsProtoTest {

    private static final String PACKAGE = "com.meldavik.vms.pelcotools.grpc.";

    @Test
    void everyMessageAndEnumMatchesItsClass() throws Exception {
        Descriptors.FileDescriptor file = MeldavikToolsProto.getDescriptor();
        assertNotNull(file);
        for (Descriptors.EnumDescriptor e : file.getEnumTypes()) {
            assertEnum(e, PACKAGE + e.getName());
        }
        for (Descriptors.Descriptor message : file.getMessageTypes()) {
            assertMessage(message, PACKAGE + message.getName());
        }
    }

    private static void assertMessage(Descriptors.Descriptor descriptor, String className) throws Exception {
        Message prototype = (Message) Class.forName(className).getMethod("getDefaultInstance").invoke(null);
        assertEquals(descriptor, prototype.getDescriptorForType(), className);
        // reflection over every field uses the accessor table built from the schema
        Message.Builder builder = prototype.toBuilder();
        for (Descriptors.FieldDescriptor field : descriptor.getFields()) {
            builder.getField(field);
        }
        for (Descriptors.EnumDescriptor e : descriptor.getEnumTypes()) {
            assertEnum(e, className + "$" + e.getName());
        }
    }

    private static void assertEnum(Descriptors.EnumDescriptor descriptor, String className) throws Exception {
        List<String> schema = new ArrayList<>();
        descriptor.getValues().forEach(v -> schema.add(v.getName() + "=" + v.getNumber()));
        List<String> generated = new ArrayList<>();
        for (Object constant : Class.forName(className).getEnumConstants()) {
            if (!((java.lang.Enum<?>) constant).name().equals("UNRECOGNIZED")) {
                generated.add(((java.lang.Enum<?>) constant).name() + "=" + ((ProtocolMessageEnum) constant).getNumber());
            }
        }
        assertEquals(schema, generated, className);
    }

    @Test
    void serviceStubCallsTheSchemasMethods() {
        Descriptors.ServiceDescriptor service = MeldavikToolsProto.getDescriptor().findServiceByName("MeldavikToolsService");
        assertEquals(MeldavikToolsServiceGrpc.SERVICE_NAME, service.getFullName());
        for (MethodDescriptor<?, ?> method : MeldavikToolsServiceGrpc.getServiceDescriptor().getMethods()) {
            Descriptors.MethodDescriptor schema = service.findMethodByName(method.getBareMethodName());
            assertNotNull(schema, method.getFullMethodName());
            assertEquals(schema.getInputType(), prototype(method.getRequestMarshaller()).getDescriptorForType());
            assertEquals(schema.getOutputType(), prototype(method.getResponseMarshaller()).getDescriptorForType());
            assertEquals(schema.isServerStreaming(), !method.getType().serverSendsOneMessage(), method.getFullMethodName());
            assertEquals(schema.isClientStreaming(), !method.getType().clientSendsOneMessage(), method.getFullMethodName());
        }
        assertEquals(service.getMethods().size(), MeldavikToolsServiceGrpc.getServiceDescriptor().getMethods().size());
    }

    private static Message prototype(MethodDescriptor.Marshaller<?> marshaller) {
        return (Message) ((PrototypeMarshaller<?>) marshaller).getMessagePrototype();
    }

    @Test
    void deviceKeepsItsInitializationStatusOnTheWire() throws Exception {
        Device device = Device.newBuilder()
                .setId("dev-1")
                .addStatus(Device.Status.FAILED_TO_INITIALIZE)
                .addInitializationStatusReason(Device.InitializationStatusReason.SOAP_FAULT)
                .addSource(DataSource.newBuilder().setId("ds-1").setType(DataSource.Type.METADATA)
                        .setDeviceEndpoint("rtsp://10.0.0.5/meta"))
                .build();
        Change change = Change.newBuilder().setType(Change.Type.Update).setDevice(device).build();

        Change read = Change.parseFrom(change.toByteArray());
        assertEquals(device, read.getDevice());
        assertEquals(Device.InitializationStatusReason.SOAP_FAULT, read.getDevice().getInitializationStatusReason(0));
        assertEquals("rtsp://10.0.0.5/meta", read.getDevice().getSource(0).getDeviceEndpoint());
    }
}
