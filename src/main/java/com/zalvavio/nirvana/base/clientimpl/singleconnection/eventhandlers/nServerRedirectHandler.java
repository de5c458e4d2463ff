package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * nServerRedirectHandler handles nServerRedirect events
 *
 */
class nServerRedirectHandler extends ClientEventHandler{
    
    private final ClientConnectionManagerImpl myConnectionManager;
    private final boolean isFollowTheMaster;

    /**
     * Construct this event handler
     * @param evtDis 
     * @param isFollowTheMaster whether we are in follow the master mode
     * @param connectionManager  the connection manager for this client
     */
    nServerRedirectHandler(ClientEventDispatcher evtDis,boolean isFollowTheMaster,ClientConnectionManagerImpl connectionManager) {
        super(nEventFactory.SERVER_REDIRECT,evtDis);
        this.isFollowTheMaster = isFollowTheMaster;
        myConnectionManager = connectionManager;
    }

    @Override
    public void handleServerOriginatingEvent(nEvent evt) {
        String rname = ((nServerRedirect) evt).getRNAME();
        // A non-empty name list replaces the connection list; an empty one instead rotates to the
        // next known connection.
        if (rname.length() > 0) {
            if (isFollowTheMaster){
                //We have a received a list of possible servers from the master node
                //However, the protocols between the two lists may not match up (nsp <-> nhp etc.)
                //So, to distinguish between primary servers and secondary servers we will scrub out
                //all non matching protocols, and add any servers provided by the master into the list

                String[] rnameList = rname.split(",");
                ArrayList<fConnectionDetails> masterServers = new ArrayList<fConnectionDetails>(rnameList.length);
                for (String r:rnameList){
                    try {
                        // Entries that fail to parse are skipped, so the master list may be
                        // shorter than the split list and can even be empty.
                        masterServers.add(new fConnectionDetails(r));
                    } catch (IOException e) {
                        //Do nothing, this is a received connection detail which cannot be broken up further.
                    }
                }

                ArrayList<fConnectionDetails> newConnectionList = new ArrayList<fConnectionDetails>();

                //Add any servers that are already in the connection list and match a master server into the new list
                //This automatically removes servers that aren't protocol matches with the master server list
                for (fConnectionDetails currentDetail:myConnectionManager.getSessionAttributesList()){
                    // Only the first match counts, so each current server is added at most once,
                    // in its existing order.
                    for (fConnectionDetails masterDetail:masterServers){
                        if (match(currentDetail,masterDetail)){
                            newConnectionList.add(currentDetail);
                            break;
                        }
                    }
                }

                //If newConnectionList is empty, every server the client knows about as a potential connection
                //is replaced with the list from the master (masterServers)
                //However, this includes some logic for trying to determine matches with the protocols
                //in our existing list.
                if (newConnectionList.isEmpty()){
                    //Try to match hp and hps to p and ps respectively
                    boolean magicAllowed = false;
                    //Determine if this client was using nsp or nsps in its connection list
                    for (fConnectionDetails detail:myConnectionManager.getSessionAttributesList()){
                        // Protocol conversion is only tried when the client already uses nsp or
                        // nsps, since only then would converted entries be reachable.
                        if (detail.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nsp ||
                                detail.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nsps ){
                            magicAllowed = true;
                            break;
                        }
                    }
                    if (magicAllowed){
                        //Do some protocol magic!
                        for (fConnectionDetails detail:masterServers){
                            try {
                                //Convert nhp to nsp and nhps to nsps
                                if (detail.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp){
                                    // The converted nsp/nsps entries are added before the raw
                                    // master list, so at equal type they stay ahead after the
                                    // stable sort.
                                    newConnectionList.add(new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp,detail.getHost(),detail.getPort(),detail.getFile()));
                                }else if (detail.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps){
                                    newConnectionList.add(new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps,detail.getHost(),detail.getPort(),detail.getFile()));
                                }
                            }catch(Exception e){
                                //Do Nothing
                            }
                        }
                    }
                    //Accept massive change and just use the list we got from the master server
                    newConnectionList.addAll(masterServers);
                }

                //Now sort by connection type, ascending
                newConnectionList.sort(new Comparator<fConnectionDetails>() {
                    @Override
                    public int compare(fConnectionDetails o1, fConnectionDetails o2) {
                        // Sorting is by ascending type; List.sort is stable, so equal types keep
                        // the order built above.
                        return o1.getType()-o2.getType();
                    }
                });

                //Now add any existing servers onto the end of the list
                //skipping those already in newConnectionList
                for (fConnectionDetails currentDetail:myConnectionManager.getSessionAttributesList()){
                    // An existing server is appended only if no entry already in the new list
                    // matches it, so nothing is listed twice.
                    boolean skip = false;
                    for (fConnectionDetails newDetail:newConnectionList){
                        if (match(currentDetail,newDetail)){
                            skip = true;
                            break;
                        }
                    }
                    if (!skip){
                        newConnectionList.add(currentDetail);
                    }
                }
                //Now finally, update the current connection list with the new one.
                myConnectionManager.updateConnectionListWithServerList(newConnectionList);
            }else{
                //Simply replacing the connection details in the list.
                try {
                    // Only the first group of names from the processed URL is used; a parse
                    // failure leaves the connection list as it was.
                    myConnectionManager.updateConnectionListWithServerList(UrlProcessor.createConnectionList((List) UrlProcessor.processURL(rname).getRNames().get(0)));
                } catch (IOException e) {
                }catch(nIllegalArgumentException e){
                }
            }
        }else if (myConnectionManager.getDriverFactory().rotateConnectionList()){
            Constants.logger.info("Cycling to next available connection");
        }else{
            Constants.logger.warn("No available connections found in connection list");
        }
    }

    /**
     * Two details match when their driver types are equal and, for shm, their file names match
     * ignoring case, or otherwise host (ignoring case) and port both match; the file is never
     * compared for non-shm types.
     */
    private boolean match(fConnectionDetails one, fConnectionDetails two){
        if (one.getDriverType() == two.getDriverType()){
            if (one.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm){
                return one.getFile().equalsIgnoreCase(two.getFile());
            }else{
                return one.getHost().equalsIgnoreCase(two.getHost()) && one.getPort() == two.getPort();
            }
        }
        return false;
    }
}
