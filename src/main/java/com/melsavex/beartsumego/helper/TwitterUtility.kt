/*
 * Shares a message and a JPEG file through apps whose package name contains "twitter". Each match
 * gets its own ACTION_SEND intent carrying the text and a FileProvider content URI. The first
 * intent opens the chooser and the others are offered beside it. With no match, nothing starts.
 */
package com.melsavex.beartsumego.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import com.melsavex.beartsumego.R
import java.io.File
import java.util.Locale

class TwitterUtility{
	companion object {
		fun tweet(message: String,imagePath:String,context: Context) {
			val targetShareIntents: MutableList<Intent> =
				ArrayList()
			val resInfos =
				context.packageManager.queryIntentActivities(
					Intent(Intent.ACTION_SEND)
						.setType("image/jpeg"), 0
				)
			for (info in resInfos) {
				val targetedShare =
					Intent(Intent.ACTION_SEND)
						.setType("image/jpeg")
				if (info.activityInfo.packageName.lowercase(
						Locale.ENGLISH
					).contains("twitter")
				) {
					targetedShare.putExtra(
						Intent.EXTRA_TEXT,
						message
					)
					// The authority must match a FileProvider declared in the manifest, and
					// imagePath must lie in one of its configured paths, or getUriForFile throws.
					val photoURI: Uri = FileProvider.getUriForFile(
						context,
						"com.melsavex.beartsumego.provider",
						File(imagePath)
					)
					targetedShare.putExtra(
						Intent.EXTRA_STREAM, photoURI
					)
					targetedShare.setPackage(info.activityInfo.packageName)
					targetShareIntents.add(targetedShare)
				}
			}
			if (targetShareIntents.isNotEmpty()) {
				val chooserIntent = Intent.createChooser(
					targetShareIntents.removeAt(0), context.getString(
						R.string.choose_twitter_app
					)
				)
				chooserIntent.putExtra(
					Intent.EXTRA_INITIAL_INTENTS,
					targetShareIntents.toTypedArray<Parcelable>()
				)
				context.startActivity(
					chooserIntent
				)
			}
		}
	}
}
