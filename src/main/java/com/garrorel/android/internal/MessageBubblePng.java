package com.garrorel.android.internal;

import android.util.Base64;

/**
 * Holds the chat bubble, a compiled nine-patch PNG embedded as Base64 text, and hands out its
 * decoded bytes, decoding at most once per process.
 */
final class MessageBubblePng {
	/**
	 * Cached decode result; null until the first call to getPngData, then shared by every caller.
	 */
	private static byte[] pngData;

	/**
	 * Synchronized so two threads calling at once cannot both decode and race on the cache.
	 */
	static synchronized byte[] getPngData() {
		// Every caller receives the same array, so none may modify it.
		if (pngData != null) return pngData;

		// A white rounded shape on transparency, which the adapter tints; the npTc chunk holds the
		// stretch bands and content padding, so it must stay a crunched nine-patch.
		String pngBase64 = "iVBORw0KGgoAAAANSUhEUgAAAFAAAABQCAYAAACOEfKtAAAAGG5wT2wAAAAAAAAAAAAAAAAAAAAAidL1Qf8AAACI+W2qAAAAVG5wVGMAAgIJIAAAACgAAAAAAAAeAAAAHgAAABgAAAAYMAAAAAAAACQAAAAsAAAAJAAAACwAAAAB/////wAAAAH///////////////8AAAAB/////wAAAAFEBaFDAAACfklEQVR42u2d4W3iQBCF33MFpAOugoQOTAd0gKkgSgVRKjilgjMVJB1AB4EKkg5wB3M/WHwEbLxe2zmD3/cHIUCgT2PPjJcdEx1hZiMADwBiAPcADs9H6JYMwMY9bgGsAWxIZl18GVuWNgYwAzB3svrEBsASwDvJr179MjOLzezNroc3M4v7Im5l18vqv4g0s/GVRZxPRI5/Sl5iZju7PXZmlnSaRMzsD4AEt01KctGqQFeSrHqYWbvM2FOf0oeS10wiJa+ZxCqBHwOWl0skOSl7MapIGEOXBwAPzoW/QJfOE7nLScpKHJb0sx8/0PRfGxmAyWkfXRSBvyWvkJFzUx6Bri9cydVFpiTXZRH4LD+VPBcewi76YvmpJD6+gnMcgY9y483jt3Ogy7yf8lKLXyS/DhE4k4/azI4P4bl81GYOAHQXDHbyEcRdpH63WZ8cqXRpVtJE2C96izDuI/W9zfpjmtlOEoPJaGYmD+FEUiCBEiiBEigkUAIlUAKFBEqgBEqgkEAJlEAJFBIogRIogUICJbD/AjNpCCaLsN8PJsLYKAJbiMCtPASzjbCfqyLCWOsvvs24i9xmYiWSgARCMjvUgUv5qM0S0EabJvzbaOP2wL7LiTf5/K3jVu5VXrx5PeuF3R5YlTQ+pcuF/cIv8lPJy+nFBJxEoc6Fl899345SDZ2o0ffCZ+iEe8OTfJ3xVDT5svCCKskUQCpnOalzcu7q0qc0+ilv2eqPfnJMB94nb5yDUjT+rkJeo/F3A5boPYDRa1WOZObOA0NILCnJie/g7lrLmm626AK3uY6SAVjUmZ8ajMYgtydSg7hbFDnIUfC6GUGfBBaUPjd/O4y/JrY6opFQhFAAAAAASUVORK5CYII=";

	    // If decoding throws, pngData stays null and the next call tries again.
	    pngData = Base64.decode(pngBase64, Base64.DEFAULT);
	    return pngData;
	}
}
