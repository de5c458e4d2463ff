/*
 * Carries a pause request for one consumer, identified by a consumer id and a connection id,
 * against the channel attribute id given at construction. It reports itself as supported only from
 * R10_7_0_0 on. After the base fields, its body is a long, a boolean and a string, handled by the
 * single Version18Protocol.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;
import java.util.Collections;

public class nPauseSub extends nCachedChannelAttributes {
  protected long consumerID;

  protected boolean pause;

  protected String connectionID;

  /**
   * Package-private empty form; the fields stay at their defaults until performRead fills them.
   */
  nPauseSub() {
    super(nEventFactory.USER_PAUSE);
  }

  public nPauseSub(long uniqueId, long consumerID, boolean pause, String connectionID) {
    // uniqueId goes to the base class as the channel attribute id.
    super(nEventFactory.USER_PAUSE, uniqueId);
    this.consumerID = consumerID;
    this.pause = pause;
    this.connectionID = connectionID;
  }

  public boolean isPause() {
    return pause;
  }

  public long getConsumerID() {
    return consumerID;
  }

  public String getConnectionID() {
    return connectionID;
  }

  @Override
  public boolean isSupported(ReleaseIdentifiers id) {
    return id.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_7_0_0);
  }

  @Override
  public String getEventName() {
    return "User pause";
  }

  @Override
  protected void performRead(fEventInputStream eis) throws IOException {
    // The base fields precede the body on both read and write, so the two methods must keep this
    // order.
    super.performRead(eis);
    serialization[eis.getFactory().getReleaseIdentifier().ordinal()].performRead(eis, this);
  }

  @Override
  protected void performWrite(fEventOutputStream eos) throws IOException {
    super.performWrite(eos);
    serialization[eos.getFactory().getReleaseIdentifier().ordinal()].performWrite(eos, this);
  }

  /**
   * The table is built from Version18Protocol alone, which declares R10_7_0_0 as its lowest
   * release.
   */
  private static final nEventSerialization<nPauseSub>[] serialization = EventShim
      .<nPauseSub>loadProtocol(Collections.singletonList(new Version18Protocol<nPauseSub>()));

  private static class Version18Protocol<T extends nPauseSub> implements nEventSerialization<T> {
    @Override
    public ReleaseIdentifiers getLowestSupportedRelease() {
      return ReleaseIdentifiers.R10_7_0_0;
    }

    @Override
    public void performWrite(fEventOutputStream eos, T evt) throws IOException {
      // The order must mirror performRead: consumer id, pause flag, connection id.
      eos.writeLong(evt.consumerID);
      eos.writeBoolean(evt.pause);
      eos.writeString(evt.connectionID);
    }

    @Override
    public void performRead(fEventInputStream eis, T evt) throws IOException {
      evt.consumerID = eis.readLong();
      evt.pause = eis.readBoolean();
      evt.connectionID = eis.readString();
    }
  }

}
