/*
 * Holds a release's five version numbers, orders them field by field and serialises them as five
 * ints through the fExternalable stream interface.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Defines the release identifier for EE Releases
 *
 */
public class ReleaseIdentifier implements fExternalable, Comparable<ReleaseIdentifier> {

  private int major;
  private int minor;
  private int servicePack;
  private int fix;
  private int protocol;

  /**
   * Used before readExternal, which fills every field; until then all five are 0.
   */
  public ReleaseIdentifier() {

  }

  public ReleaseIdentifier(final int major, final int minor, final int servicePack, final int fix, final int protocol) {
    this.major = major;
    this.minor = minor;
    this.servicePack = servicePack;
    this.fix = fix;
    this.protocol = protocol;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getServicePack() {
    return servicePack;
  }

  public int getFix() {
    return fix;
  }

  public int getProtocol() {
    return protocol;
  }

  /**
   * Orders by major, minor, service pack, fix, then protocol.
   */
  @Override
  public int compareTo(final ReleaseIdentifier other) {
    int c = Integer.compare(major, other.major);
    if (c == 0) c = Integer.compare(minor, other.minor);
    if (c == 0) c = Integer.compare(servicePack, other.servicePack);
    if (c == 0) c = Integer.compare(fix, other.fix);
    if (c == 0) c = Integer.compare(protocol, other.protocol);
    return c;
  }

  @Override
  public void writeExternal(final fEventOutputStream out) throws IOException {
    // Write order must match the read order in readExternal, since the fields carry no tags.
    out.writeInt(major);
    out.writeInt(minor);
    out.writeInt(servicePack);
    out.writeInt(fix);
    out.writeInt(protocol);
  }

  @Override
  public void readExternal(final fEventInputStream in) throws IOException {
    major = in.readInt();
    minor = in.readInt();
    servicePack = in.readInt();
    fix = in.readInt();
    protocol = in.readInt();
  }

}
