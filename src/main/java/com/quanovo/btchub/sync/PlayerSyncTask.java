/*
 * Sync step that downloads the player package when the server flags a player update. A non-JSON
 * response body is saved as a zip archive next to the extracted directory, unpacked into a sibling
 * tmp directory, and then moved into place.
 */
package com.quanovo.btchub.sync;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ZipExtractor;

import java.io.File;
import java.io.IOException;

public class PlayerSyncTask extends SyncTask {
	@Override
	public String getPrefKey() {
		return "get_btc_player";
	}

	@Override
	public boolean isDue(Auth auth) {
		return auth.getUpdates().getBtcPlayer();
	}

	@Override
	public ApiResponse2 sync(double time) {
		HubAPI playerAPI = HubAPI.create(HubAPI.API.GET_BTC_PLAYER);
		ApiResponse2 response = playerAPI.execute();
		// A JSON body is returned unchanged; only a non-JSON body is handled as the archive.
		if (response.isNonJson()) {
			try {
				File parentDir = FileUtils.getExtractedDir().getParentFile();
				File playerZip = new File(parentDir, "btc-player.zip");
				FileUtils.writeStream(response.getHttpResponse().getEntity().getContent(), playerZip);
				// Extracting into tmp before deleting the current directory means that a failed or
				// cancelled extraction leaves the previous player files in place.
				File tmpDir = new File(parentDir, "tmp");
				new ZipExtractor(playerZip.getPath(), tmpDir.getPath() + File.separator).extract();
				File extractedDir = FileUtils.getExtractedDir();
				FileUtils.deleteRecursively(extractedDir);
				tmpDir.renameTo(extractedDir);
				playerZip.delete();
			} catch (CanceledException e) {
				response = ApiResponse2.ofException(playerAPI, e);
			} catch (IllegalStateException e) {
				response = ApiResponse2.ofException(playerAPI, e);
			} catch (IOException e) {
				response = ApiResponse2.ofException(playerAPI, e);
			}
		}
		return response;
	}
}
