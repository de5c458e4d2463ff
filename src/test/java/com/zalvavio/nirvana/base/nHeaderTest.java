/*
 * Writes wire objects through fEventOutputStream and reads them back through fEventInputStream,
 * then checks what survives. The objects are an nHeader with some fields set, nBaseNamedObject
 * under two release layouts, and nChannelAttributes with a null publish key. One test makes the
 * header an fEventDictionary's missing-key handler, so JMS names absent from the dictionary are
 * answered from the header. The release-aware writeThenRead gives one nEventFactory to both
 * streams and reads several objects back from one buffer, in the order written.
 */
package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The header travels with every published event (both ends run this class) and answers the
 * JMS names a selector may use.
 */
public class nHeaderTest
{
	@Test
	public void writeThenReadKeepsSetFieldsAndUnsetOnesNull() throws Exception
	{
		nHeader header = new nHeader();
		header.setMessageId("id-1".getBytes(StandardCharsets.UTF_8));
		header.setPriority((byte) 7);
		header.setDeliveryMode(nHeader.PERSISTENT);
		header.setRegistered(true);
		header.setSubNames(new String[] { "bob", "carol" });
		header.myPubName = "alice".getBytes(StandardCharsets.UTF_8);
		header.myTimestamp = 1234L;
		header.redeliveredCount = 2;

		// Reading goes into a fresh header, so any field that comes back null was not carried by
		// the stream.
		nHeader read = writeThenRead(header, new nHeader());

		assertArrayEquals(header.getMessageId(), read.getMessageId());
		assertEquals(7, read.getPriority());
		assertEquals(nHeader.PERSISTENT, read.getDeliveryMode());
		assertTrue(read.isRegistered());
		assertArrayEquals(header.getPubName(), read.getPubName());
		assertEquals(1234L, read.getTimestamp());
		assertEquals(2, read.redeliveredCount);
		// Subscriber names were set on the written header, yet getSubName must read back null, so
		// those names are not part of what is written.
		assertNull(read.myCorrelationId);
		assertNull(read.getSubName());
	}

	@Test
	public void dictionaryFallsBackToHeaderForJmsNames()
	{
		nHeader header = new nHeader();
		header.setPriority((byte) 8);
		header.setMessageId("m7".getBytes(StandardCharsets.UTF_8));
		fEventDictionary dictionary = new fEventDictionary();
		dictionary.put("colour", "red");
		dictionary.setMissingKeyHandler(header);

		// Keys missing from the dictionary go to the header. JMSPriority comes back as Integer 8
		// from the byte, JMSMessageID as the id bytes read as text, and JMSDeliveryMode as null
		// because it was never set.
		assertEquals(Integer.valueOf(8), dictionary.get("JMSPriority"));
		assertEquals("m7", dictionary.get("JMSMessageID"));
		assertNull(dictionary.get("JMSDeliveryMode"));
		// The header's own dictionary answers the same name; comparing through toString accepts
		// any value whose text is m7.
		assertEquals("m7", header.getDictionary().get("JMSMessageID").toString());
	}

	@Test
	public void namedObjectOlderLayoutsReadBackWhatWasWritten() throws Exception
	{
		nBaseNamedObject shared = new nBaseNamedObject("shared", 4L, 11L, 2L, true, false, false, true, false, -1L, null, false);
		// Written and read with an R9_9_0_0 factory: the shared flag must survive and the queued
		// flag must read back false.
		nBaseNamedObject[] read = writeThenRead(ReleaseIdentifiers.R9_9_0_0, shared);
		assertTrue(read[0].isShared());
		assertFalse(read[0].isQueued());

		nBaseNamedObject queued = new nBaseNamedObject("queued", 4L, 12L, 2L, true, false, false, false, true, 7L, "a = 1", false);
		nBaseNamedObject next = new nBaseNamedObject("next", 5L, 13L, 3L, true, false, false, false, false, -1L, null, false);
		// Two objects are written back to back under R10_4_0_0. The second reads back with the
		// right name and id only if the first, with its selector and extra value, consumed exactly
		// the bytes it wrote.
		read = writeThenRead(ReleaseIdentifiers.R10_4_0_0, queued, next);
		assertEquals("a = 1", read[0].getSelector());
		assertEquals("next", read[1].getName());
		assertEquals(13L, read[1].getID());
	}

	@Test
	public void channelAttributesSkipAnEmptyPublishKeySlot() throws Exception
	{
		nChannelAttributes attributes = new nChannelAttributes("keyed", 10, 0L, 1);
		// The null middle slot is dropped, so two keys come back and b, with depth 2, moves to
		// index 1.
		attributes.setPublishKeys(new nChannelPublishKey[] { new nChannelPublishKey("a", 1), null, new nChannelPublishKey("b", 2) });
		nChannelAttributes read = writeThenRead(attributes, new nChannelAttributes());

		assertEquals("keyed", read.getName());
		assertEquals(2, read.getPublishKeys().length);
		assertEquals("b", read.getPublishKeys()[1].getName());
		assertEquals(2, read.getPublishKeys()[1].getDepth());
	}

	/**
	 * Writes one object and flushes so every byte reaches the buffer. It then reads into the
	 * caller's fresh instance and returns that same instance, typed as the caller's class.
	 */
	private static <T extends fExternalable> T writeThenRead(fExternalable written, T read) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		written.writeExternal(out);
		out.flush();
		read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	private static nBaseNamedObject[] writeThenRead(ReleaseIdentifiers release, nBaseNamedObject... objects) throws Exception
	{
		// The one factory goes to both the output and the input stream, so writing and reading
		// follow the same release's layout.
		nEventFactory factory = new nEventFactory(release);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes, factory);
		for (nBaseNamedObject object : objects)
		{
			object.writeExternal(out);
		}
		out.flush();
		fEventInputStream in = new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray()), factory);
		nBaseNamedObject[] read = new nBaseNamedObject[objects.length];
		for (int i = 0; i < read.length; i++)
		{
			// Each object is read into its own new instance, in the same order as written.
			read[i] = new nBaseNamedObject();
			read[i].readExternal(in);
		}
		return read;
	}
}
