package com.evvinia.lib.utility;

/** FileHelper2's image statics under the name ImageLoadTask uses. */
class ImageLoader extends FileHelper2 {
}
