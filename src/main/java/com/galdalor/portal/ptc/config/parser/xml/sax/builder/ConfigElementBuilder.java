package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.parser.xml.sax.FilePositionProvider;
import com.galdalor.portal.ptc.config.parser.xml.sax.UnknownPositionFilePositionProvider;
import com.galdalor.portal.ptc.utils.RecursiveVariableResolver;

import java.util.Map;

/**
 * Helper class used to build configuration elements from the XML configuration
 * file. The children of this class can resolve references to the given
 * properties in attribute text.
 */
public abstract class ConfigElementBuilder
{

    /**
     * Values that placeholders in attribute text resolve against; shared by reference with whoever
     * supplied the map.
     */
    private Map<String, String> properties;

    /**
     * Reports an unknown position until a real provider is set, so error messages can always be
     * built.
     */
    private FilePositionProvider filePositionProvider = new UnknownPositionFilePositionProvider();

    protected ConfigElementBuilder(Map<String, String> properties)
    {
        this.properties = properties;
    }

    /**
     * Set the position provider. The position it reports is used to present
     * useful error messages.
     */
    public void setFilePositionProvider(FilePositionProvider filePositionProvider)
    {
        this.filePositionProvider = filePositionProvider;
    }

    /**
     * Gets the name of the element that is parsed by this builder.
     * 
     * @return The name of the element that is parsed by this builder.
     */
    public abstract String getConfigurationElementName();

    /**
     * Builds an object representing the configuration element.
     */
    public abstract Object build(XmlElement xmlElement, Object parent);
    
    /**
     * Receives the text body of an element.
     * 
     * @param text the body text
     * @param configElement the object built for the element
     */
    public void body(String text, Object configElement){
    	//to be overridden by any class
    }
    
    /**
     * Attaches the constructed object to the parrent element.
     */
    public abstract void attachToParent(Object configElement, Object parent);

    /**
     * Validates the configuration of the object.
     */
    public void validate(Object obj, Object parent)
    {
        // Empty by default.
    }

    /**
     * Resolves placeholders against the properties, recursively, as the resolver's name says.
     */
    protected String getTextWithResolvedProperties(String text)
    {
        return RecursiveVariableResolver.resolveVariables(text, properties);
    }

    /**
     * Gets the file position provider. This allows implementations to get to
     * know the possition of the parser while working.
     */
    protected FilePositionProvider getFilePositionProvider()
    {
        return filePositionProvider;
    }

    /**
     * Builds a location text such as "file [proxy.xml] at line 12, column 5" for error messages.
     */
    protected String getFilePosition()
    {
        return "file [" + filePositionProvider.getFileName() + "] " + "at line "
            + filePositionProvider.getLineNumber() + ", " + "column "
            + filePositionProvider.getColumnNumber();
    }

}
