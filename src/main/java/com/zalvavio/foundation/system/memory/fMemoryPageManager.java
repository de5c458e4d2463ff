/*
 * Tracks pages handed out by an fMemoryAllocator in three groups: a free list, a map of chain
 * heads keyed by unique id, and a list of locked pages. The constructor takes the allocator's
 * first pages. When the allocator asks for a reload, the constructor puts stored head and chain
 * pages back in place and relinks the chains. allocate, allocateLocked and chain take pages from
 * the front of the free list and grow the file when it runs dry, while deallocate walks a chain
 * back onto the free list. trim and compact reorganise pages by unique id, and close must be
 * called to unregister from fPageMonitor and close the pages held here.
 */
package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class fMemoryPageManager
{
    /**
     * Orders pages by ascending unique id; compact uses it to put the lowest free id at the front
     * of the free list.
     */
    private static final fMemoryPageComparator comparator = new fMemoryPageComparator();

    /**
     * Pages from allocateLocked are kept out of the used map, so compact, sync and unMapIdlePages
     * skip them, but trim still counts their ids as in use and close closes them.
     */
    private final LinkedList<fPage> myLockedPages;
    /**
     * Pages ready to hand out, taken from the front; the list is fully sorted by id only during
     * compact, and otherwise addToFreeList just keeps a lower id at the front.
     */
    private final LinkedList<fPage> myFreeList;
    /**
     * Chain heads keyed by unique id in insertion order; links made by chain are not entered here
     * and are reached only through their head's getChain.
     */
    private final LinkedHashMap<Long, fPage> myUsedList;
    private final fMemoryAllocator myAllocator;
    private final fPageSwapOutManager mySwapOutManager;
    /**
     * Next id given to allocator.allocate, raised for each page made here and in extendFile, so
     * ids run 0, 1, 2 in creation order.
     */
    private long myLastID = 0;

    public fMemoryPageManager(fMemoryAllocator anAllocator) throws Exception
    {
        myAllocator = anAllocator;
        myFreeList = new LinkedList<fPage>();
        myUsedList = new LinkedHashMap<Long, fPage>();
        myLockedPages = new LinkedList<fPage>();
        // True when the allocator holds earlier data; each page's stored type then decides where
        // the page goes.
        boolean loadPages = myAllocator.reload();
        if (Constants.sDebug && loadPages)
        {
            Constants.debugMsg("Allocator requires reloading of data");
        }
        // Chain pages are keyed by id so recreateLinks can claim each one once, while orderedList
        // keeps the order they were found in.
        LinkedHashMap<Long, fPage> linkedPages = new LinkedHashMap<Long, fPage>();
        LinkedList<fPage> orderedList = new LinkedList<fPage>();
        int allocation = myAllocator.initialAllocation();
        for (long i = 0; i < allocation; i++)
        {
            boolean found = false;
            fPage page = myAllocator.allocate(myLastID++);
            if (loadPages)
            {
                if (!page.isLoaded())
                {
                    page.load();
                }
                final fPage.type diskType = page.getType();
                // Puts the page's position back to 0 before the page is filed, so later readers
                // start at the beginning.
                page.seek(0);

                // Stored heads go straight into the used map under their stored unique id.
                if (diskType == fPage.type.head)
                {
                    myUsedList.put(page.getUniqueId(), page);
                    found = true;
                }
                else if (diskType == fPage.type.chain)
                {
                    long uid = page.getUniqueId();
                    linkedPages.put(uid, page);
                    orderedList.addLast(page);
                    found = true;
                }
            }
            // Without a reload, or when the stored type is neither head nor chain, the page starts
            // out free.
            if (!found)
            {
                myFreeList.addLast(page);
            }
        }

        // Relinking is only needed when chain pages were found; heads alone need none.
        if (linkedPages.size() != 0)
        {
            if (Constants.sDebug)
            {
                Constants.debugMsg("Found linked pages, recreating chains");
            }
            recreateLinks(orderedList, linkedPages);
        }
        if (Constants.sDebug)
        {
            Constants.debugMsg("Loaded " + myFreeList.size() + " Free pages, " + myUsedList.size() + " Used pages and " + linkedPages.size() + " chained pages");
        }
        // The swap-out manager is read from the monitor only after this manager has been
        // registered with it.
        fPageMonitor.getInstance().add(this);
        mySwapOutManager = fPageMonitor.getInstance().getRegisteredManager();
    }

    /**
     * Rebuilds each chain of the other manager here: a new head is allocated per source head, and
     * a new link is chained for each further source link, with contents copied page by page. A
     * source head with two links uses three free pages here and adds one entry to this used map.
     */
    public void copy(fMemoryPageManager anOtherManager) throws IOException
    {
        Iterator<fPage> chains = anOtherManager.myUsedList.values().iterator();
        while (chains.hasNext())
        {
            fPage head = chains.next();
            fPage newHead = allocate();
            fPage currentOld = head;
            fPage currenNew = newHead;
            while (true)
            {
                currenNew.copy(currentOld);
                fPage newChain = currentOld.getChain();
                if (newChain != null)
                {
                    currentOld = newChain;
                    currenNew = chain(currenNew);
                }
                else
                {
                    break;
                }
            }
        }
    }

    public int getPageSize()
    {
        return myAllocator.getBufferSize();
    }
    
    public int getUsableBufferSize()
    {
        return myAllocator.getUsableBufferSize();
    }

    /**
     * Unregisters first, then closes the free pages, the heads in the used map and the locked
     * pages, and last the allocator; links reached only through a head are not visited by these
     * loops.
     */
    public void close() throws Exception
    {
        fPageMonitor.getInstance().remove(this);

        if (Constants.sDebug)
        {
            Constants.debugMsg("Closing " + myAllocator.getName());
        }
        while (myFreeList.size() != 0)
        {
            fPage page = myFreeList.removeFirst();
            page.close();
        }

        Iterator<fPage> allocated = myUsedList.values().iterator();
        while (allocated.hasNext())
        {
            fPage page = allocated.next();
            page.close();
        }

        while (myLockedPages.size() != 0)
        {
            fPage page = myLockedPages.removeFirst();
            page.close();
        }

        // Emptying the used map means finalize will not close this manager a second time.
        myUsedList.clear();
        myAllocator.close();
        if (Constants.sDebug)
        {
            Constants.debugMsg("Completed closing " + myAllocator.getName());
        }
    }

    /**
     * Closes only when heads remain in the used map; a manager holding only free or locked pages
     * is left as it is.
     */
    protected void finalize() throws Throwable
    {
        if (myUsedList.size() != 0)
        {
            if (Constants.sDebug)
            {
                Constants.debugMsg("Manager was not closed but picked up by the GC");
            }
            close();
        }
        super.finalize();
    }

    public int getFreeListSize()
    {
        return myFreeList.size();
    }

    public int getUsedListSize()
    {
        return myUsedList.size();
    }

    /**
     * Frees the tail of the file. It finds the highest id still in use among heads, locked pages
     * and their links, then takes every free page with a higher id off the free list. It releases
     * those pages to the allocator and asks the allocator to trim that many bytes. With in-use ids
     * up to 7 and free ids 3, 8 and 9, pages 8 and 9 go, count is 2 and two buffer sizes are
     * trimmed, while page 3 stays free.
     */
    public void trim()
    {
        if (myUsedList.size() == 0 || myFreeList.size() == 0)
        {
            return;
        }

        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Trimming Page Manager : " + myAllocator.getName());
            Constants.debugMsg(myAllocator.getName() + " Starting with Used list size : " + myUsedList.size() + " Free list size : " + myFreeList.size());
            Constants.debugMsg(myAllocator.getName() + " Sorting used list index of size : " + myUsedList.size());
        }
        // The sorted head ids give a starting maximum, which the walk over links and locked pages
        // below can raise.
        Long[] usedPages = new Long[myUsedList.size()];
        usedPages = myUsedList.keySet().toArray(usedPages);
        Arrays.sort(usedPages);
        long lastUsedPage = usedPages[usedPages.length - 1];
        // Chain and locked pages are in use too, so the highest id among them also counts.
        LinkedList<fPage> inUse = new LinkedList<fPage>(myUsedList.values());
        inUse.addAll(myLockedPages);
        for (fPage head : inUse)
        {
            for (fPage link = head; link != null; link = link.getChain())
            {
                lastUsedPage = Math.max(lastUsedPage, link.getUniqueId());
            }
        }
        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Last used page : " + lastUsedPage + ", clearing and releasing all pages past this point");
        }
        // Matching pages leave the free list through the iterator first, so none of them can be
        // handed out again once released.
        Iterator<fPage> it = myFreeList.iterator();
        LinkedList<fPage> toRelease = new LinkedList<fPage>();

        while (it.hasNext())
        {
            fPage page = it.next();
            if (page.getUniqueId() > lastUsedPage)
            {
                toRelease.add(page);
                it.remove();
            }
        }

        int count = 0;
        it = toRelease.iterator();
        while (it.hasNext())
        {
            fPage page = it.next();
            try
            {
                // release returns the number of links in the page's chain; a failure is logged and
                // the remaining pages are still released.
                count += release(page);
            }
            catch (Exception e)
            {
                Constants.debugMsg(e);
            }
        }

        long freeSpace = count * myAllocator.getBufferSize();
        try
        {
            // A failed allocator trim is logged and does not stop the method.
            myAllocator.trim(freeSpace);
        }
        catch (IOException e)
        {
            Constants.debugMsg(e);
        }
        toRelease.clear();

        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " released " + count + " pages, " + freeSpace + " bytes");
            Constants.debugMsg(myAllocator.getName() + " Completed with Used list size : " + myUsedList.size() + " Free list size : " + myFreeList.size());
        }
    }

    /**
     * Moves chain heads down into lower free pages. The free list is sorted so its front holds the
     * lowest free id, and heads are visited in ascending id. A head above that id is copied into
     * that page by swapRecord, and its old page is freed. With free ids 2 and 5 and heads 1, 4 and
     * 6, head 1 stays and 4 moves to 2, which puts page 4 at the free front; then 6 moves to 4,
     * leaving heads 1, 2 and 4 and free pages 5 and 6.
     */
    public void compact() throws IOException
    {
        if (myUsedList.size() == 0 || myFreeList.size() == 0)
        {
            return;
        }

        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Compacting Page Manager : " + myAllocator.getName());
            Constants.debugMsg(myAllocator.getName() + " Sorting free list size : " + myFreeList.size());
        }

        Collections.sort(myFreeList, comparator);

        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Sorting used list index of size : " + myUsedList.size());
        }

        Long[] usedPages = new Long[myUsedList.size()];
        usedPages = myUsedList.keySet().toArray(usedPages);
        Arrays.sort(usedPages);

        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Walking used list looking for compact opportunities");
        }

        fPage lastFreePage = myFreeList.getFirst();
        for (int i = 0; myFreeList.size() > 0 && i < usedPages.length; i++)
        {
            if (usedPages[i] > lastFreePage.getUniqueId())
            {
                // move the page from the used list to the free list.
                fPage oldPage = myUsedList.remove(usedPages[i]);
                fPage newPage = myFreeList.removeFirst();

                // Do the page swap here
                swapRecord(newPage, oldPage);
                newPage.flip();

                lastFreePage = myFreeList.getFirst();
            }
        }
        if (Constants.sDebug)
        {
            Constants.debugMsg(myAllocator.getName() + " Completed compact of " + myAllocator.getName() + " FreeList size:" + myFreeList.size() + " Used size : " + myUsedList.size());
        }

        // The allocator gets its own compact pass once pages have been moved here.
        myAllocator.compact();
    }

    /**
     * Moves one head onto aNewPage. Its contents are copied and the used map is re-keyed from the
     * old id to the new one. The old page is then freed, its chain is re-attached through
     * checkChain, and the remap listener is told last so it can point references at the new page.
     */
    private void swapRecord(final fPage aNewPage, final fPage aFromPage) throws IOException
    {
        // The listener is read from the old page before that page is freed.
        fMemoryRemap listener = aFromPage.getRemapListener();

        // Force the data to be loaded in and not flipped.
        aNewPage.allocate();
        aNewPage.copy(aFromPage);

        myUsedList.remove(aFromPage.getUniqueId());
        myUsedList.put(aNewPage.getUniqueId(), aNewPage);

        // The first link is taken before the old page goes to the free list, so the chain can then
        // be rebuilt onto the new head.
        fPage chain = aFromPage.getChain();
        addToFreeList(aFromPage);

        if (chain != null)
        {
            checkChain(aNewPage, chain);
        }

        if (listener != null)
        {
            listener.mapMoved(aNewPage, aFromPage);
        }
    }

    /**
     * Attaches aChain to aNewFromPage, first moving the link down when the lowest free page has a
     * smaller id: the link's contents are copied there, the old link is freed and the walk goes on
     * with the next link. Once a link is not moved it is attached as it is, and the rest of its
     * chain comes with it unchanged. With free front 3 and link 9, link 9 is copied into page 3
     * and freed.
     */
    private void checkChain(fPage aNewFromPage, fPage aChain) throws IOException
    {
        fPage newChainLink = myFreeList.getFirst();
        if (newChainLink != null && (newChainLink.getUniqueId() < aChain.getUniqueId()))
        {
            newChainLink = myFreeList.removeFirst();
            newChainLink.copy(aChain);
            fPage chain = aChain.getChain();
            addToFreeList(aChain);
            aNewFromPage.chain(newChainLink);
            if (chain != null)
            {
                checkChain(newChainLink, chain);
            }
        }
        else
        {
            aNewFromPage.chain(aChain);
        }
    }

    /**
     * Deallocates the page, then puts it at the front only when its id is below the current front
     * id, else at the back; adding 4 to free ids 5, 9 gives 4, 5, 9, while adding 7 gives 5, 9, 7.
     */
    protected void addToFreeList(fPage aPage) throws IOException
    {
        aPage.deallocate();
        if (myFreeList.size() > 0 && aPage.getUniqueId() < myFreeList.getFirst().getUniqueId())
        {
            myFreeList.addFirst(aPage);
        }
        else
        {
            myFreeList.addLast(aPage);
        }
    }

    /**
     * Iterates the heads in the used map, not their links or locked pages; the window allocator
     * walks it while loading.
     */
    public Iterator<fPage> getRecords()
    {

        return myUsedList.values().iterator();
    }

    /**
     * Works on a copy because deallocate removes each head from the used map; each head's whole
     * chain goes back to the free list.
     */
    public void deallocateAll() throws IOException
    {
        ArrayList<fPage> pages = new ArrayList<fPage>(myUsedList.values());
        while (pages.size() != 0)
        {
            fPage pageToRemove = pages.remove(0);
            deallocate(pageToRemove);
        }
        myUsedList.clear();
    }

    /**
     * Takes the front free page, growing the file first when none is left, and records it as a new
     * head in the used map before swapping it in.
     */
    public fPage allocate() throws IOException
    {
        if (myFreeList.size() == 0)
        {
            extendFile();
        }
        int before = myFreeList.size();
        fPage page = myFreeList.removeFirst();
        if (before == myFreeList.size())
        {
            Constants.debugMsg("myFreeList is not the same size");
        }
        myUsedList.put(page.getUniqueId(), page);
        page.swapIn();
        page.allocate();
        return page;
    }

    /**
     * Works like allocate, but the page goes to the locked list instead of the used map.
     */
    public fPage allocateLocked() throws IOException
    {
        if (myFreeList.size() == 0)
        {
            extendFile();
        }
        int before = myFreeList.size();
        fPage page = myFreeList.removeFirst();
        if (before == myFreeList.size())
        {
            Constants.debugMsg("myFreeList is not the same size");
        }
        myLockedPages.add(page);
        page.swapIn();
        page.allocate();
        return page;
    }

    /**
     * Appends a free page after aPage; the new link stays out of the used map and is reached only
     * through aPage.
     */
    public fPage chain(fPage aPage) throws IOException
    {
        if (myFreeList.size() == 0)
        {
            extendFile();
        }

        fPage newPage = myFreeList.removeFirst();
        newPage.swapIn();
        aPage.chain(newPage);

        return newPage;
    }

    /**
     * Frees aPage and each link after it; removing a link's id from the used map changes nothing,
     * since only heads are keyed there.
     */
    public void deallocate(fPage aPage) throws IOException
    {
        fPage page = aPage;
        while (page != null)
        {
            fPage temp = page.getChain();
            myUsedList.remove(page.getUniqueId());
            addToFreeList(page);
            page = temp;
        }
    }

    /**
     * Hands aPage and each link after it to the allocator without touching the free list or used
     * map, so callers take the pages out first; the count includes links whose release failed and
     * was logged.
     */
    public int release(fPage aPage) throws IOException
    {
        int count = 0;
        fPage current = aPage;
        while (current != null)
        {
            fPage temp = current.getChain();

            try
            {
                myAllocator.release(current);
            }
            catch (Exception e)
            {
                Constants.debugMsg(e);
            }
            current = temp;
            count++;
        }

        return count;
    }

    public int free()
    {
        return myFreeList.size();
    }

    /**
     * Counts heads only, not the links behind them.
     */
    public int chains()
    {
        return myUsedList.size();
    }

    /**
     * The allocator reports how many pages it added; each one gets a new id and joins the back of
     * the free list.
     */
    private void extendFile() throws IOException
    {
        long allocation = myAllocator.extend();
        for (long i = 0; i < allocation; i++)
        {
            fPage page = myAllocator.allocate(myLastID++);
            myFreeList.addLast(page);
        }
    }

    /**
     * Attaches the chain page whose id aPage stores and removes it from the map, so no page is
     * linked twice; a stored id of 0, or one missing from the map, leaves aPage unlinked.
     */
    private void reLink(fPage aPage, LinkedHashMap<Long, fPage> aLinkedPages)
    {
        long uid = aPage.getChainUniqueId();
        if (uid != 0)
        {
            fPage linkPage = aLinkedPages.remove(uid);
            if (linkPage != null)
            {
                aPage.reLink(linkPage);
            }
        }
    }

    /**
     * First links chain pages to one another in the order they were found, then links each head to
     * its first chain page; both passes draw from the same map, so a page claimed once is not
     * offered again.
     */
    private void recreateLinks(final LinkedList<fPage> anOrderedList, final LinkedHashMap<Long, fPage> aLinkedPages)
    {
        Iterator<fPage> linkedPages = anOrderedList.iterator();

        while (linkedPages.hasNext())
        {
            fPage page = linkedPages.next();
            long uid = page.getChainUniqueId();
            if (uid != 0)
            {
                fPage linkPage = aLinkedPages.remove(uid);
                if (linkPage != null)
                {
                    page.reLink(linkPage);
                }
            }
        }

        Iterator<fPage> heads = myUsedList.values().iterator();
        while (heads.hasNext())
        {
            fPage page = heads.next();
            reLink(page, aLinkedPages);
        }
    }

    /**
     * Reports the allocator's allocation count, not this manager's list sizes.
     */
    public int used()
    {
        return myAllocator.allocated();
    }

    /**
     * Runs only when the allocator supports swap-out, and asks the swap-out manager to unmap each
     * head and each free page. Each unmapped head adds one buffer size to the result, while free
     * pages add nothing, and the allocator's own figure is added at the end. A failure on one page
     * is logged and the rest continue.
     */
    public long unMapIdlePages()
    {
        long freed = 0;
        if (myAllocator.supportSwapOut())
        {
            Iterator<fPage> it = myUsedList.values().iterator();
            while (it.hasNext())
            {
                fPage page = it.next();
                try
                {
                    if (mySwapOutManager.unmap(page))
                    {
                        freed += myAllocator.getBufferSize();
                    }
                }
                catch (IOException e)
                {
                    Constants.debugMsg(e);
                }
            }
            it = myFreeList.iterator();
            while (it.hasNext())
            {
                fPage page = it.next();
                try
                {
                    mySwapOutManager.unmap(page);
                }
                catch (IOException e)
                {
                    Constants.debugMsg(e);
                }
            }
        }

        return freed + myAllocator.unMapIdlePages();
    }

    /**
     * Syncs each head in the used map; locked pages are not synced here.
     */
    public void sync() throws IOException
    {
        Iterator<fPage> heads = myUsedList.values().iterator();
        while (heads.hasNext())
        {
            fPage page = heads.next();
            page.sync();
        }
    }

    /**
     * Compares by the difference of the unique ids cast to int, so id 3 against id 7 gives -4.
     */
    protected final static class fMemoryPageComparator implements Comparator<fPage>,
        Serializable
    {
        static final long serialVersionUID = 1L;

        public int compare(fPage p0, fPage p1)
        {
            return (int) (p0.getUniqueId() - p1.getUniqueId());
        }
    }
}
