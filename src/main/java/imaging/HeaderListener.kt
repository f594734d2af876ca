/*
 * Runs once the image header is read, before pixels are decoded.
 */
package imaging

import android.graphics.ImageDecoder
import app.transport.TransportWorker

/**
 * Decodes into software memory, so that the bitmap's pixels can be read.
 */
class HeaderListener(val owner: TransportWorker) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        // getPixel cannot read hardware bitmaps, hence the software allocator.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
