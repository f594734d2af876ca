// Stand-in: the camera library isn't served here; this empty class only names the quirk.
package androidx.camera.camera2.compat.quirk

class SmallDisplaySizeQuirk
