/*
 * Resolves protobuf message descriptors by type name held as bytes. buildWithDependencies builds a
 * FileDescriptorProto after its imports and records each top-level message type in the map it is
 * given; getDescriptor reads the lookup field, which subclasses set. Subclasses supply
 * DynamicMessage builders.
 */
package com.zalvavio.foundation.base;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class fProtobufCache
{

    /**
     * Stays null until a subclass sets it; until then getDescriptor returns null.
     */
    protected Map<ByteArrayWrapper, Descriptors.Descriptor> lookup;

    public abstract DynamicMessage.Builder allocateProtobufBuilder(byte packageName[]);

    public abstract void deallocateProtobufBuilder(byte packageName[], DynamicMessage.Builder builder);
    
    public Descriptors.Descriptor getDescriptor(byte[] packageName)
    {
        if(lookup==null)
            return null;
        return lookup.get(new ByteArrayWrapper(packageName));
    }

    protected Descriptors.FileDescriptor buildWithDependencies(DescriptorProtos.FileDescriptorProto fdp, Map<String, DescriptorProtos.FileDescriptorProto> lookup, Map<ByteArrayWrapper, Descriptors.Descriptor> lookup2)
        throws Descriptors.DescriptorValidationException
    {
        List<Descriptors.FileDescriptor> fileDescriptors = new ArrayList<Descriptors.FileDescriptor>();
        // Builds each import first, depth first, because FileDescriptor.buildFrom needs the
        // dependencies already built; a file imported by several others is built once per import.
        for(Iterator<String> iterator = fdp.getDependencyList().iterator(); iterator.hasNext();)
        {
            String dependency = iterator.next();
            DescriptorProtos.FileDescriptorProto depdencyDescriptorProto = lookup.get(dependency);
            Descriptors.FileDescriptor depdencyDescriptor = buildWithDependencies(depdencyDescriptorProto, lookup, lookup2);
            fileDescriptors.add(depdencyDescriptor);
        }

        Descriptors.FileDescriptor rawDescriptor;
        // With no imports an empty array is passed; otherwise the built imports go in declaration
        // order.
        if(fileDescriptors.isEmpty())
            rawDescriptor = Descriptors.FileDescriptor.buildFrom(fdp, new Descriptors.FileDescriptor[0]);
        else
            rawDescriptor = Descriptors.FileDescriptor.buildFrom(fdp, fileDescriptors.toArray(new Descriptors.FileDescriptor[fileDescriptors.size()]));
        for(Iterator<Descriptors.Descriptor> iterator1 = rawDescriptor.getMessageTypes().iterator(); iterator1.hasNext();)
        {
            Descriptors.Descriptor messageType = iterator1.next();
            // Keys use the simple type name, so two types with the same name overwrite each other
            // and the last one built wins.
            lookup2.put(new ByteArrayWrapper(fStringByteConverter.convert(messageType.getName())), messageType);
        }

        return rawDescriptor;
    }
    
    protected Map<ByteArrayWrapper, Descriptors.Descriptor> getLookup()
    {
        return lookup;
    }

}
