package com.telnoria.happy_asmara_full_album;

final class Audioplayer_1611731819_8d85af8ccf$18 implements Runnable {
		final Audioplayer_1611731819_8d85af8ccf outer;
		final AudioItem item;

		Audioplayer_1611731819_8d85af8ccf$18(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
	    public final void run() {
			// Fallback when no details are available: only the title and path come from the item.
			// Unlike $17, invalidateTrackInfo runs before the fields are set.
			outer.removeDialog(3);
			Audioplayer_1611731819_8d85af8ccf.stopTrackInfoLoading(outer);
			Audioplayer_1611731819_8d85af8ccf.invalidateTrackInfo(outer);
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoPath = item.path;
			Audioplayer_1611731819_8d85af8ccf.updateTrackInfo(outer);
			outer.trackInfoAvailable = true;
			outer.showDialog(2);
		}
	}
