/*
 * Fetches cover art on its own thread, which the constructor starts once all fields are set. run
 * loads the bytes from the entry's payload, decodes them into an Image, stores it as the entry's
 * thumbnail, saves the bytes through the detail view's cover source, shows the image on the detail
 * view and then calls stop on the callback.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class CoverArtLoader extends Thread {
    private final TrackDetailView detailView;
    private LogEntry item;
    private TrackDetailView callback;

    public CoverArtLoader(
        final TrackDetailView pTrackDetailsView
        , final TrackDetailView pCallback
        , final LogEntry pCoverArtContainer) {

        this.detailView = pTrackDetailsView;
        this.callback = pCallback;
        this.item = pCoverArtContainer;

        this.start();
    }

    public void run() {
        try {
            byte[] bytes =
                this.item
                    .getPayload()
                        .loadData();

            // A null result ends the thread without showing anything or calling stop.
            if (bytes!=null) {

                Image image =
                    Image.createImage(bytes, 0, bytes.length);

                this.item.setThumbnail(image);

                TrackDetailView.getCoverSource(this.detailView)
                    .saveCoverArt(this.item, bytes);

                TrackDetailView.setCover(
                    this.detailView
                    , image);

                this.callback.stop();
            }
        }
        catch (final Throwable t) {

            // Any failure, including bytes that cannot be decoded, is only logged, and stop is not
            // called.
            BaseScreen.motoId.log(
                this
                , "thread failed to load cover art"
                , t);
        }
    }
}
