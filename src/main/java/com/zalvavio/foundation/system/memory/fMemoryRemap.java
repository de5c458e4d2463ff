package com.zalvavio.foundation.system.memory;

/**
 * This interface is called whenever a record has been swapped or sorted within
 * a PageManager.
 * <p>
 * Users of the fMemoryPageManager custom implementations that allow for the
 * management of pages and will need to implement this interface in order to
 * re-direct any data references. Typically the <code>aNewPage</code> could be
 * used to re allocate the data and then remove the references to the old page.
 */
public interface fMemoryRemap
{
    /**
     * This method is called when the data has been moved or swapped within the
     * underlying page manager.
     * 
     * @param aNewPage this is the location of the data, any pointers that link to
     *        this data should be re-directed to this page
     * @param anOldPage this is the original location of the data, it will be
     *        deallocated. All references should be removed from this as soon as
     *        possible.
     */
    public void mapMoved(final fPage aNewPage, final fPage anOldPage);
}
