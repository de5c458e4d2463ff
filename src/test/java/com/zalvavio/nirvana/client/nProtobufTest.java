/*
 * Builds the protobuf type trading.Trade, with one string field symbol, in code and serialises its
 * file as a FileDescriptorSet. A channel is created carrying that set. An event made by
 * nProtobufEventFactory is published, and a second handle found by name receives it as an
 * nProtobufEvent whose body parses back. ProtobufUtils.exportDescriptors then writes the channel's
 * descriptors under a temporary folder and refuses a folder that already holds files. After
 * updateProtobufDefinitions, a channel found again exports both sets.
 */
package com.zalvavio.nirvana.client;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.nirvana.base.ProtobufUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A protobuf event is published and received with its type name and body; the protobuf
 * descriptors a channel is created with are exported to files.
 */
public class nProtobufTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();
	/**
	 * TemporaryFolder gives the test an empty directory, so the first export meets no existing
	 * files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void protobufEventAndDescriptorsGoThroughTheRealm() throws Exception
	{
		FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("trade.proto").setPackage("trading")
				.addMessageType(DescriptorProto.newBuilder().setName("Trade")
						.addField(FieldDescriptorProto.newBuilder().setName("symbol").setNumber(1)
								.setType(FieldDescriptorProto.Type.TYPE_STRING)))
				.build();
		// buildFrom gets no dependencies because the file imports nothing; the type is looked up
		// by its simple name within the file.
		Descriptors.Descriptor trade = Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0])
				.findMessageTypeByName("Trade");
		// These are the bytes the channel is created with, and the export must reproduce them
		// exactly.
		byte[] descriptorSet = FileDescriptorSet.newBuilder().addFile(file).build().toByteArray();

		nChannelAttributes attributes = new nChannelAttributes("/protobuf/trades");
		attributes.setProtobufDescriptors(Arrays.asList(new ProtobufDescriptor("trade.proto", descriptorSet)));
		nChannel publisher = realm.session().createChannel(attributes);
		nChannel subscriber = realm.session().findChannel(new nChannelAttributes("/protobuf/trades"));
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		subscriber.addSubscriber(events::add);

		byte[] body = DynamicMessage.newBuilder(trade).setField(trade.findFieldByName("symbol"), "ABC").build()
				.toByteArray();
		// The full name "trading.Trade" is passed so that it travels with the body and the
		// receiver can report it.
		publisher.publish(nProtobufEventFactory.create(body, trade.getFullName(), 0, false));
		nConsumeEvent received = events.poll(10, TimeUnit.SECONDS);
		// The receiving side must rebuild the protobuf event type, not a plain nConsumeEvent.
		assertTrue(received instanceof nProtobufEvent);
		assertEquals("trading.Trade", ((nProtobufEvent) received).getTypeName());
		// Parsing with the same descriptor and getting "ABC" back shows the body arrived
		// unchanged.
		DynamicMessage message = DynamicMessage.parseFrom(trade, received.getEventData());
		assertEquals("ABC", message.getField(trade.findFieldByName("symbol")));

		// The channel found by the other session has the descriptors the realm keeps.
		String destination = folder.getRoot().getPath();
		assertEquals(1, ProtobufUtils.exportDescriptors(destination, subscriber));
		// java.io.File resolves the child "/protobuf/trades" under the parent even with its
		// leading slash, so the channel name becomes nested folders. The file name pairs the
		// descriptor's position, counted from 1, with its name without ".proto".
		File exported = new File(new File(destination, "/protobuf/trades"), "descriptor_1_trade");
		assertArrayEquals(descriptorSet, Files.readAllBytes(exported.toPath()));
		try
		{
			// The first export left files in this folder, so this second export must throw
			// DirectoryNotEmptyException.
			ProtobufUtils.exportDescriptors(destination, subscriber);
			fail("an export into a folder that has files must be refused");
		}
		catch (DirectoryNotEmptyException expected)
		{
		}

		// Updated definitions reach the realm: a channel found afterwards exports both sets.
		publisher.updateProtobufDefinitions(Arrays.asList(new ProtobufDescriptor("trade.proto", descriptorSet),
				new ProtobufDescriptor("quote.proto", new byte[]{1, 2, 3})));
		nChannel found = realm.session().findChannel(new nChannelAttributes("/protobuf/trades"));
		// A fresh subfolder is used because the root now has files. The count is 2 because the
		// update replaced the list with two descriptors.
		assertEquals(2, ProtobufUtils.exportDescriptors(destination + "/updated", found));
		// The second set's three bytes are never parsed; they only have to be copied unchanged
		// into descriptor_2_quote.
		assertArrayEquals(new byte[]{1, 2, 3},
				Files.readAllBytes(new File(destination + "/updated/protobuf/trades/descriptor_2_quote").toPath()));
	}
}
