/*
 * Translates between client consume events and the wire-level nPublished objects. Outbound, the
 * event's dictionary (optionally copied), its tag as bytes and its data (optionally
 * gzip-compressed above a threshold, with the header flagged) are packed into an nPublished. A
 * random UUID tag is added when configured and nothing else identifies the event, and the result
 * is then size-checked against the server's max buffer size. Inbound, data flagged as compressed
 * is unzipped and the event is built by the protobuf factory, the plain factory, or with
 * properties wrapped around the dictionary. All settings are read once from system configuration
 * when the class loads.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The nConsumeEventConverter class is a stateless utility class to convert
 * nConsumeEvents into nPublished objects.
 */
class nConsumeEventConverter
{
	/**
	 * Payloads strictly longer than this many bytes are compressed; the value also sets the
	 * initial capacity of the compression output buffer.
	 */
	private static final int sCompressionThreshold = fSystemConfiguration.getInt("Nirvana_CompressionThreshold", ClientEnvironmentProperties.DEFAULT_NIRVANA_COMPRESSION_THRESHOLD);
	private static final boolean sCompressionEnabled = fSystemConfiguration.getBoolean("Nirvana_EnableCompression", false);
	/**
	 * When true, the published request gets its own copy of the dictionary, so later edits to the
	 * event's properties do not reach it; otherwise the same dictionary is shared.
	 */
	private static final boolean sCloneDictionary = fSystemConfiguration.getBoolean("NirvanaCloneDictionary", false);
	private static final boolean shouldGenerateUUID = Boolean.parseBoolean(fSystemConfiguration.getProperty("com.zallador.um.client.GenerateEventUID", "false")); 
	/**
	 * Converts an nConsumeEvent to an nPublished object
	 */
	static nPublished nConsumeEventToPublishRequest(nConsumeEvent request, long eid, ClientConnectionManager connectionManager) throws nSecurityException, nMaxBufferSizeExceededException
	{
		byte flags = 0;
		fEventDictionary dict = null;

		if(request.getProperties() != null)
		{
			if(sCloneDictionary)
			{
				dict = new fEventDictionary();
				dict.copy(request.getProperties().myDictionary, true);

			}
			else
				dict = request.getProperties().myDictionary;
		}

		byte[] tag = null;
		String tagName = request.getEventTag();
		if(tagName != null)
		{
			try
			{
				tag = fStringByteConverter.convert(tagName);
			}
			catch(Exception e)
			{
				// If the converter throws, the tag is encoded with the platform default charset
				// instead.
				tag = tagName.getBytes();        
			}
		}

		byte[] eventData = request.getEventData();
		if(sCompressionEnabled && eventData != null)
		{
			eventData = compress(request.getEventData());
			// compress returns the same array when the payload is at or under the threshold or
			// when an IOException occurs, so a length change is the signal that compression
			// happened; with a threshold of 1024, a 500-byte payload comes back unchanged and no
			// header is added.
			if(eventData.length != request.getEventData().length)
			{
				nHeader header = request.getHeader();
				if(header == null)
				{
					// This mutates the caller's event, which keeps the new header after the call.
					header = new nHeader();
					request.setHeader(header);
				}

				header.setCompressed(true);
			}
		}
		// Runs after compression and sees the header possibly created above, which matters because
		// a message id on that header blocks UUID generation.
		byte[] finalTag = generateUniqueTag(request, tag);
		nPublished result = new nPublished(eid, finalTag, eventData, flags, null, request.getTTL(), request.isPersistant());
		result.setTransient(request.isTransient());
		result.setHeader(request.getHeader());
		result.setDictionary(dict);
		
		// Runs last so it measures the compressed data and final tag; it may throw after the
		// request's header has already been changed.
		checkPublishedAgainstMBS(result, connectionManager);
		
		return result;
	}


	private static byte[] generateUniqueTag(nConsumeEvent request, byte[] providedEventTag)
	{
		if (shouldGenerateUUID)
		{
			fEventDictionary dict = request.getProperties()==null ? null : request.getProperties().myDictionary;
			// only generate a tag if no message id, uuid property or tag has been provided
			boolean canGenerateTag = (request.getHeader()==null || request.getHeader().getMessageId()==null) &&
			  			 	 (dict==null || !dict.containsKey("uuid")) &&
			  			 	 (providedEventTag==null || providedEventTag.length==0);
					
			if (canGenerateTag)
				return fStringByteConverter.convert(UUID.randomUUID().toString());
		}
		return providedEventTag;
	}

	/**
	 * Compress arrays larger than the threshold using gzip
	 * 
	 * @param input
	 * @return
	 */
	private static byte[] compress(byte[] input)
	{
		byte[] compressed=input;
		// Re-checks the enable flag so this is a no-op when compression is off, whatever the
		// caller does.
		if(sCompressionEnabled && input.length > sCompressionThreshold)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(sCompressionThreshold);
				GZIPOutputStream aos = new GZIPOutputStream(baos);
				aos.write(input);
				aos.flush();
				// finish writes the gzip trailer; reading the buffer before it would give an
				// incomplete stream.
				aos.finish();
				compressed = baos.toByteArray();
			}
			catch(IOException e)
			{
			}
		}
		return compressed;
	}
	
	/**
	 * Decompress the incoming event data
	 * 
	 * @param input
	 * @return
	 */
	private static byte[] decompress(byte[] input)
	{
		byte[] ret = null;
		try
		{
			ByteArrayInputStream byteIn = new ByteArrayInputStream(input);
			GZIPInputStream streamIn = new GZIPInputStream(byteIn);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1*1024);
			byte[] buffer= new byte[1000];
			boolean streaming = true;
			// Reads in 1000-byte chunks until a read returns 0 or -1.
			while(streaming)
			{
				int bytesRead = streamIn.read(buffer, 0, buffer.length);
				if(bytesRead > 0)
				{
					baos.write(buffer, 0, bytesRead);
				}
				else
				{
					streaming = false;
				}
			}
			ret = baos.toByteArray();
		}
		catch(IOException e)
		{
			// Data that is not valid gzip, or any other IOException, yields the raw input
			// unchanged.
			ret = input;
		}

		return ret;
	}
	
	/**
	 * Converts an nPublished to an nConsumeEvent object
	 */
	static nConsumeEvent nPublishedTonConsumeEvent(nPublished realmEvent)
	{
		byte[] data = realmEvent.getData();
		nConsumeEvent event = null; 

		// Decompression happens only when the header carries the compressed flag set on the
		// outbound path.
		if(realmEvent.getHeader() != null && realmEvent.getHeader().isCompressed())
			data = decompress(realmEvent.getData());

		// message type 6 is a protobuf event
		if(realmEvent.getHeader() != null && realmEvent.getHeader().getMessageType() == 6)
		{
			event = nProtobufEventFactory.create(realmEvent.getTag(), data, realmEvent.getHeader().getType(),
					  							realmEvent.getTTL(), realmEvent.isPersistant());
		}
		else if(realmEvent.getDictionary() == null)
		{
			// Without a dictionary the tag stays as bytes; only the properties path converts it to
			// a String.
			event = nConsumeEventFactory.create(realmEvent.getTag(), data, realmEvent.getTTL(), realmEvent.isPersistant());
		}
		else
		{
			nEventProperties ep = new nEventProperties(realmEvent.getDictionary());
			String tag = null;
			if (realmEvent.getTag() != null)
			{
				try
				{
					tag = fStringByteConverter.convert(realmEvent.getTag());
				}
				catch( ArrayIndexOutOfBoundsException aoobe)
				{
					// The original exception is replaced by one with a generic message, so its
					// detail and cause are lost.
					throw new ArrayIndexOutOfBoundsException( "The data conversion failed." );
				}
			}
			event = nConsumeEventFactory.create(tag, ep, data, realmEvent.getTTL(), realmEvent.isPersistant());            
		}
		// These copies apply to all three construction paths.
		event.setEventID(realmEvent.getEID());
		event.setHeader(realmEvent.getHeader());
		event.setTransient(realmEvent.isTransient());
		event.setEndOfChannel(realmEvent.isEndOfChannel());
		event.multicastDelivered(realmEvent.isMulticastDelivered());
		
		return event;
	}
	
    static void checkPublishedAgainstMBS(nPublished realmEvent, ClientConnectionManager connectionManager) throws nMaxBufferSizeExceededException{
    	// The limit is applied separately to the tag, the data and each dictionary key and value,
    	// not to their sum; with a limit of 100, a 60-byte tag and 60-byte data both pass.
    	if(connectionManager.isMaxBufferSizeClientCheck()){
    		int maxBufferSize = connectionManager.getServerProvidedMaxBufferSize();
    		// check the tag
    		byte[] tag = realmEvent.getTag();
    		byte[] data = realmEvent.getData();
    		if(tag != null && tag.length > maxBufferSize){
    			throw new nMaxBufferSizeExceededException("Event tag exceeds the max buffer size. Tag size is " + tag.length + " and max buffer size is " + maxBufferSize);
    		}
    		
    		// check the data
    		if(data != null && data.length > maxBufferSize){
    			throw new nMaxBufferSizeExceededException("Event data exceeds the max buffer size. Data size is " + data.length + " and max buffer size is " + maxBufferSize);
    		}
    		
    		// check the dictionary
    		fEventDictionary dictionary = realmEvent.getDictionary();
    		if(dictionary != null)
    			checkDictionaryAgainstMBS(dictionary, maxBufferSize);
    		
    		// check the header
    		if(realmEvent.getHeader() != null){
    			checkHeaderAgainstMBS(realmEvent.getHeader(), maxBufferSize);
    		}
    	}
    }
    
    private static void checkHeaderAgainstMBS(nHeader header, int maxBufferSize) throws nMaxBufferSizeExceededException{
    	try{
    		// The header is checked twice: first its own dictionary, then its fields converted
    		// into a fresh dictionary, and either failure is prefixed with Header.
    		checkDictionaryAgainstMBS(header.getDictionary(), maxBufferSize);
    	}catch(nMaxBufferSizeExceededException e){
    		throw new nMaxBufferSizeExceededException("Header " + e.getMessage());
    	}
    	fEventDictionary dictionary = new fEventDictionary();
    	header.convertToDictionary(dictionary);
    	try{
    		checkDictionaryAgainstMBS(dictionary, maxBufferSize);
    	}catch(nMaxBufferSizeExceededException e){
    		throw new nMaxBufferSizeExceededException("Header " + e.getMessage());
    	}
    }
    
    private static void checkSizeAgainstMBS(Object object, int maxBufferSize) throws nMaxBufferSizeExceededException{
    	boolean invalid = false;
    	int size = 0;
    	// Only the listed types are measured and nested dictionaries are checked recursively;
    	// values of any other type pass unchecked.
    	if(object instanceof fStringEntry){
    		size = ((fStringEntry)object).getBytes().length;
    		invalid = size > maxBufferSize;
    	}else if(object instanceof fStringEntry[]){
    		for(fStringEntry ent : (fStringEntry[])object){
    			size = ent.getBytes().length;
    			// Stops at the first oversized entry, so the reported size is that entry's length.
    			if(size > maxBufferSize){
    				invalid = true;
    				break;
    			}
    		}
    	}else if(object instanceof Byte[]){
    		size = ((Byte[])object).length;
    		invalid = size > maxBufferSize;
    	}else if(object instanceof byte[]){
			size = ((byte[])object).length;
			invalid = size > maxBufferSize;
		}else if(object instanceof fEventDictionary){
			checkDictionaryAgainstMBS((fEventDictionary)object, maxBufferSize);
		}else if(object instanceof fEventDictionary[]){
			for(fEventDictionary dictionary : (fEventDictionary[])object){
				checkDictionaryAgainstMBS(dictionary, maxBufferSize);
			}
		}
    	if(invalid){
    		throw new nMaxBufferSizeExceededException("Dictionary value exceeds the max buffer size. Value size is " + size + " and max buffer size is " + maxBufferSize);
    	}
    }
    
    private static void checkDictionaryAgainstMBS(fEventDictionary dictionary, int maxBufferSize) throws nMaxBufferSizeExceededException{
    	for(Iterator it = dictionary.getEntrySet(); it.hasNext();){
			Map.Entry<fStringEntry, Object> entry = (Map.Entry)it.next();
			// check the size of the key
			int size = entry.getKey().getBytes().length;
			// Keys are measured in bytes, not characters.
			if(size > maxBufferSize){
				throw new nMaxBufferSizeExceededException("Dictionary key exceeds the max buffer size. Key size is " + size + " and max buffer size is " + maxBufferSize + ". Key: " + trimKey(entry.getKey().getString()));
			}else{
				// check the value
				Object value = entry.getValue();
				try{
					checkSizeAgainstMBS(value, maxBufferSize);
				}catch(nMaxBufferSizeExceededException e){
					// Rethrown with the trimmed key appended so the offending entry can be
					// located.
					throw new nMaxBufferSizeExceededException(e.getMessage() + ". Key: " + trimKey(entry.getKey().getString()));
				}
			}
		}
    }
    
    private static String trimKey(String key){
    	// Keys shorter than 20 characters are returned whole; longer ones keep the first and last
    	// 8, so the 26 letters a to z become abcdefgh...stuvwxyz.
    	if(key.length() < 20){
    		return key;
    	}
    	int index = 8;
    	return key.substring(0, index) + "..." + key.substring(key.length() - index);
    }
    
    /**
     * Hidden Ctor
     */
    private nConsumeEventConverter()
    {
    }
}
