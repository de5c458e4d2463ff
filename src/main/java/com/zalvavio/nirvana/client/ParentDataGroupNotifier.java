/*
 * Notifies the listeners of ancestor data groups when a stream is added to or deleted from a
 * group. The caller passes an iterator over candidate groups. Each candidate other than the group
 * itself that contains it, directly or through nested groups, has its listener called, if one is
 * set, through one of two Notifier instances. A candidate that throws the deleted-group exception
 * is logged and skipped.
 */
package com.zalvavio.nirvana.client;

import java.util.Iterator;

class ParentDataGroupNotifier {

  static void notifyStreamDeleted(Iterator<nDataGroup> it, nDataGroup group, nDataStream stream,
      boolean isTransient) {
    notifyParents(it, group, ParentDataGroupNotifier.DATA_STREAM_DELETED_NOTIFIER, stream,
        isTransient);
  }

  static void notifyStreamAdded(Iterator<nDataGroup> it, nDataGroup group, nDataStream stream,
      boolean isTransient) {
    notifyParents(it, group, ParentDataGroupNotifier.DATA_STREAM_ADDED_NOTIFIER, stream,
        isTransient);
  }

  private static void notifyParents(Iterator<nDataGroup> it, nDataGroup group,
      Notifier notifier, nDataStream stream, boolean isTransient) {
    while (it.hasNext()) {
      final nDataGroup next = it.next();
      // Groups are matched by name, so any candidate with the changed group's name is skipped.
      if (next.getName().equals(group.getName())) {
        continue;
      }
      try {
        if (shouldNotify(next, group)) {
          final nDataGroupListener listener = next.getListener();
          if (listener != null) {
            notifier.notifyParent(listener, next, stream, isTransient);
          }
        }
      } catch (nDataGroupDeletedException e) {
        nConstants.logger.warn(e);
      }
    }
  }

  /**
   * Checks direct containment first, then recurses depth-first into each subgroup.
   */
  private static boolean shouldNotify(nDataGroup parent, nDataGroup child)
      throws nDataGroupDeletedException {
    if (parent.contains(child)) {
      return true;
    } else {
      boolean notify = false;
      Iterator it = parent.getGroups();
      while (it.hasNext()) {
        // Once notify is true, the || skips further recursion, but the iterator still runs to its
        // end.
        notify = notify || shouldNotify((nDataGroup) it.next(), child);
      }
      return notify;
    }
  }

  private static abstract class Notifier {
    abstract void notifyParent(nDataGroupListener listener, nDataGroup parent, nDataStream stream,
        boolean isTransient) throws nDataGroupDeletedException;
  }

  private static final Notifier DATA_STREAM_DELETED_NOTIFIER = new Notifier() {
    void notifyParent(nDataGroupListener listener, nDataGroup parent, nDataStream stream,
        boolean isTransient) throws nDataGroupDeletedException {
      // Passes the parent's current size and the transient flag; the added notifier passes the
      // size but not the flag.
      listener.deletedStream(parent, stream, parent.size(), isTransient);
    }
  };

  private static final Notifier DATA_STREAM_ADDED_NOTIFIER = new Notifier() {
    void notifyParent(nDataGroupListener listener, nDataGroup parent, nDataStream stream,
        boolean isTransient) throws nDataGroupDeletedException {
      listener.addedStream(parent, stream, parent.size());
    }
  };

}
