/*
 * Callbacks that let certificate screens ask their host to open certificate details or lists,
 * offer details, certificates filtered by offer, or an invite.
 */
package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;

/**
 * Handles certificate actions
 */
public interface CertificateListener {

	void showCertificateDetails(int certificateId);

	void showCertificateList();

	void showOfferDetails(ArrayList<Offer> certificates, int position, boolean isCertificate);

    void showCertificateListByOffer(int offerId);

	void inviteFromOffer();

}
