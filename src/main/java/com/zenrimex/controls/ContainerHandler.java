/*
 * Peer connection listener that only code in this package can create, from an
 * MRatioLayoutContainer.
 */
package com.zenrimex.controls;

import com.zenrimex.network.PeerConnectionClient;

public final class ContainerHandler implements PeerConnectionClient.ConnectionListener {

    ContainerHandler(final MRatioLayoutContainer container) {
    }

}
