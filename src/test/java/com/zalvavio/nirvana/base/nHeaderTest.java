package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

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

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		header.writeExternal(out);
		out.flush();
		nHeader read = new nHeader();
		read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertArrayEquals(header.getMessageId(), read.getMessageId());
		assertEquals(7, read.getPriority());
		assertEquals(nHeader.PERSISTENT, read.getDeliveryMode());
		assertTrue(read.isRegistered());
		assertArrayEquals(header.getPubName(), read.getPubName());
		assertEquals(1234L, read.getTimestamp());
		assertEquals(2, read.redeliveredCount);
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

		assertEquals(Integer.valueOf(8), dictionary.get("JMSPriority"));
		assertEquals("m7", dictionary.get("JMSMessageID"));
		assertNull(dictionary.get("JMSDeliveryMode"));
		assertEquals("m7", header.getDictionary().get("JMSMessageID").toString());
	}
}
