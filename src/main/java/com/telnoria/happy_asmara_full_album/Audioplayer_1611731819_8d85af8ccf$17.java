package com.telnoria.happy_asmara_full_album;

final class Audioplayer_1611731819_8d85af8ccf$17 implements TrackInfoListener {
		final Audioplayer_1611731819_8d85af8ccf outer;
		final AudioItem item;
		
		Audioplayer_1611731819_8d85af8ccf$17(Audioplayer_1611731819_8d85af8ccf outer, final AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo ti) {
			// Dialog 3 is removed and loading stopped before the fields are filled. A null
			// TrackInfo leaves artist, album and genre empty.
			outer.removeDialog(3);
			Audioplayer_1611731819_8d85af8ccf.stopTrackInfoLoading(outer);
			outer.infoTitle = item.title;
			if (ti!=null) {
				outer.infoArtist = ti.artist;
				outer.infoAlbum = ti.album;
				outer.infoGenre = ti.genre;
			}
			else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoPath = item.path;
			Audioplayer_1611731819_8d85af8ccf.updateTrackInfo(outer);
			// The flag is set after updateTrackInfo, and before invalidating and showing dialog 2.
			outer.trackInfoAvailable = true;
			Audioplayer_1611731819_8d85af8ccf.invalidateTrackInfo(outer);
			outer.showDialog(2);
		}
	}
