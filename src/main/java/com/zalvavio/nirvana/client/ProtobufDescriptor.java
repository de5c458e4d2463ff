package com.zalvavio.nirvana.client;

/**
 * 
 * A Protobuf Descriptor has the full descriptor file name and the content
 *
 */
public class ProtobufDescriptor {
    private final String descriptorName;
    private final byte[] descriptorSet;

    /**
     * Constructor of the descriptor
     * @param descriptorName the name of this descriptor file
     * @param descriptorSet Binary content of the descriptor
     */
    public ProtobufDescriptor(String descriptorName, byte[] descriptorSet) {
        // A null name is stored as an empty string, so getDescriptorName never returns null.
        if (descriptorName == null) {
            this.descriptorName = "";
        } else {
            this.descriptorName = descriptorName;
        } 
        // The array is stored as given, not copied; later changes by the caller are visible here.
        this.descriptorSet = descriptorSet;
    }
    
    /**
     * Return descriptor name
     * @return the name of this descriptor file
     */
    public String getDescriptorName() {
        return this.descriptorName;
    }
    
    /**
     * Return descriptor set
     * @return the raw content of this descriptor file
     */
    public byte[] getDescriptorSet() {
        return this.descriptorSet;
    }

}
