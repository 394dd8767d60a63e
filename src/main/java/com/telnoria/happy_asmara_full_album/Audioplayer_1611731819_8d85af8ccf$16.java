package com.telnoria.happy_asmara_full_album;

final class Audioplayer_1611731819_8d85af8ccf$16 implements ImageInfoLoader.Callback {
	final AudioItem item;
	final Audioplayer_1611731819_8d85af8ccf outer;
	
	Audioplayer_1611731819_8d85af8ccf$16(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onImageInfo(ImageInfo imageInfo) {
		Audioplayer_1611731819_8d85af8ccf.applyImageInfo(outer, item, imageInfo);
	}

	@Override
	public final void onError(String uri, int error) {
		// Only codes -3 and -1 record the URI on outer. Any other error code is ignored.
		switch (error) {
		case -3:
		case -1:
			outer.imageErrorUri = uri;
			break;
		}
	}
}
