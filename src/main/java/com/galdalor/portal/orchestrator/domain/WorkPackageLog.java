/*
 * One log entry for a workpackage, bound to XML by field with its database-style id left out. The
 * full constructor stamps the current time and caps the message at 254 characters. Only the
 * portal, host and id have setters afterwards. equals and hashCode treat two entries as the same
 * when their code and timestamp match.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType
@XmlRootElement( name = "workPackageLog" )
public class WorkPackageLog
{
    /**
     * Transient for JAXB, so the id is never written to or read from XML and stays null after
     * unmarshalling.
     */
    @XmlTransient
    private Long workPackageLogId;
    @XmlElement( name = "timestamp" )
    private Date timestamp;
    @XmlElement( name = "level" )
    private LogLevel level;
    @XmlElement( name = "code" )
    private String code;
    @XmlElement( name = "message" )
    private String message;
    @XmlElement( name = "portal" )
    private String portal;
    @XmlElement( name = "host" )
    private String host;


    public WorkPackageLog()
    {
    }

    public WorkPackageLog( final LogLevel pLevel, final String pCode, final String pPortal, final String pHost,
            final String pMessage )
    {
        level = pLevel;
        code = pCode;
        portal = pPortal;
        host = pHost;
        // The timestamp is the construction time and there is no setter for it, so it cannot be
        // corrected later.
        timestamp = new Date();
        // A null message throws a NullPointerException here. For example, a 300-character message
        // keeps characters 0 to 253, and a 254-character message is kept whole.
        if( pMessage.length() > 254 ) {
            message = pMessage.substring( 0, 254 );
        } else {
            message = pMessage;
        }
    }

    public LogLevel getLevel()
    {
        return level;
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public Long getWorkpackageLogId()
    {
        return workPackageLogId;
    }

    public void setWorkpackageLogId( final Long pWorkPackageLogId )
    {
        workPackageLogId = pWorkPackageLogId;
    }

    public String getPortal()
    {
        return portal;
    }

    public void setPortal( final String pPortal )
    {
        portal = pPortal;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost( final String pHost )
    {
        host = pHost;
    }

    @Override
    public boolean equals( final Object o )
    {
        boolean equals = false;
        // Requires the exact same class. Message, level, portal and host are ignored, so two
        // entries with the same code created in the same millisecond compare equal.
        if( o != null && o.getClass() == getClass() ) {
            WorkPackageLog otherLog = (WorkPackageLog) o;
            equals = new EqualsBuilder().append( getCode(), otherLog.getCode() ).append( getTimestamp(),
                    otherLog.getTimestamp() ).isEquals();
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping equal entries in the same hash
        // bucket.
        return new HashCodeBuilder().append( getCode() ).append( getTimestamp() ).hashCode();
    }

    @Override
    public String toString()
    {
        // Reads timestamp.getTime(), so calling this on an instance from the no-arg constructor
        // that was never unmarshalled, and so has a null timestamp, throws. The code is printed
        // under the label "type".
        return "workpackageLog{" + "timestamp=" + timestamp.getTime() + "level=" + level + ", type=" + code
                + ", portal=" + portal + ", host=" + host
                + ", message='" + message + '\'' + '}';
    }

}
