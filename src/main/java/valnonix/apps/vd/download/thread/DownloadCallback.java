/*
 * Lets a part report its failure to whatever runs the parts.
 */
package valnonix.apps.vd.download.thread;

public interface DownloadCallback {
	void onChunkFailed(ChunkDownloadThread chunk);	
}
