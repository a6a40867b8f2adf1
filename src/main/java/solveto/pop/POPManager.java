/*
 * Records a contact received from another device: it stores the card locally, saves its picture,
 * then sends the pop to the server and broadcasts when done. pop runs these in that order, with
 * the database and picture steps on the calling thread and the send on a new thread. Each
 * open-use-close sequence on the shared DAOContactCard instance is synchronized on it.
 */
package solveto.pop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Locale;

import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.JSONParser;
import solveto.profile_picture.ProfilePictureManager;
import solveto.thread.ResourceDownloaderThread;
import solveto.utils.Utils;
import solveto.webservice.PoppingAPI;
import solveto.webservice.ResponseParser;

public class POPManager {

	private byte[] img;
	private ContactCard card;
	private Context context;
	private String source;

	public POPManager(byte[] img, ContactCard card, Context context,
			String source) {
		this.img = img;
		this.card = card;
		this.context = context;
		this.source = source;
	}

	public void pop() {

		saveToPopbook();

		decompressImageAndSave();

		sendPop();
	}

	private void saveToPopbook() {
		Location loc = Utils.getCurrentLocation(this.context);

		DAOContactCard daoC = DAOContactCard.getInstance(context);

		synchronized (daoC) {
			daoC.open();
			// If the contact is new, we add it to the DB
			if (!daoC.contactExists(card.getUID())) {

				if (loc != null) {
					card.setLattitude(loc.getLatitude());
					card.setLongitude(loc.getLongitude());
				}

				this.savePlaceMeeting();

				daoC.createContact(card);
			}
			daoC.close();
		}

	}

	@SuppressWarnings("deprecation")
	private void savePlaceMeeting() {
		Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
		try {
			// Uses the card's stored coordinates, so with no current location any earlier ones
			// apply; an empty geocoder result throws on get(0) and leaves the place unchanged.
			Address address = geocoder.getFromLocation(card.getLattitude(),
					card.getLongitude(), 1).get(0);
			card.setPlace(address.getLocality() + ", "
					+ address.getCountryName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void decompressImageAndSave() {
		if (img != null) {
			ProfilePictureManager.saveFromByteArrayJ2000(img,
					card.getProfilePictureFileName(), this.context);
		}
	}

	private void sendPop() {
		new Thread(new Runnable() {

			private Intent intentBroadcast;

			@Override
			public void run() {

				ContactCard c = card;

				// The context is cast to Activity, so a POPManager must be built with an Activity.
				if (Utils.isInternetConnected((Activity) POPManager.this.context)) {

					try {
						String rep = PoppingAPI.sendPop(
								POPManager.this.card,
								POPManager.this.source);
						// Only a code of 0 replaces c with the server's version of the card and
						// writes it back; otherwise the local card is used below.
						if (ResponseParser.parseCode(rep) == 0) {
							c = JSONParser.parseContactCard(rep);

							DAOContactCard daoC = DAOContactCard
									.getInstance(POPManager.this.context);

							synchronized (daoC) {
								daoC.open();
								daoC.updateContact(c);
								daoC.close();
							}
						}

						ArrayList<ContactCard> l = new ArrayList<ContactCard>();
						// Without a photo from the card, the old picture is removed before the
						// downloader fetches it again.
						if (img == null)
							c.removeProfilePicture(POPManager.this.context);
						l.add(c);

						ResourceDownloaderThread th = new ResourceDownloaderThread(
								l, null, POPManager.this.context);

						th.start();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// The broadcast action is solveto.contact. plus the UID, sent even when offline or
				// after an exception.
				intentBroadcast = new Intent("solveto.contact."
							+ c.getUID());
				POPManager.this.context.sendBroadcast(intentBroadcast);

			}
		}).start();

	}

}
