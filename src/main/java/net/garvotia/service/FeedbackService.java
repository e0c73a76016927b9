/*
 * Uploads a user feedback message from an IntentService worker thread. create packs a parcelable
 * FeedbackMessage into an intent, and onHandleIntent unpacks it. It then builds an OkHttp client
 * and a Retrofit instance for this one request, turns each attachment path into a multipart part
 * and runs the POST synchronously before deleteAttachment removes the files.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.data.cloud.interceptor.NaoInterceptor;
import net.garvotia.data.model.FeedbackMessage;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Sends one feedback message as a multipart POST with its attachments. Afterwards it deletes the
 * attachment files, unless the request threw.
 */
public class FeedbackService extends IntentService {
	/**
	 * Extra key under which create stores the message and from which onHandleIntent reads it back.
	 */
	private static final String MESSAGE = "FeedbackService.MESSAGE";

	/**
	 *  Get an intent for FeedbackService
	 *
	 * @param context {@link Context}
	 * @param message {@link FeedbackMessage} to send
	 * @return {@link Intent}
	 */
	public static Intent create(@NonNull final Context context, @NonNull final FeedbackMessage message) {
		final Intent intent = new Intent(context, FeedbackService.class);
		intent.putExtra(MESSAGE, message);
		return intent;
	}

	public FeedbackService() {
		super(FeedbackService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(@NonNull final Intent intent) {
		final FeedbackMessage message = intent.getParcelableExtra(MESSAGE);
		final NaoInterceptor interceptor = new NaoInterceptor();
		// Connect, read and write may each take up to three minutes before the call throws, which
		// lands in the catch below.
		final OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.connectTimeout(3, TimeUnit.MINUTES)
				.readTimeout(3, TimeUnit.MINUTES)
				.writeTimeout(3, TimeUnit.MINUTES)
				.addInterceptor(interceptor);

		// The scalars converter lets the String parameters of post be sent as plain text parts.
		final Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.transit-app.example/")
				.addConverterFactory(ScalarsConverterFactory.create())
				.client(builder.build())
				.build();

		final AcopoleHttpService acopoleHttpService = retrofit.create(AcopoleHttpService.class);

		final List<String> attachments = message.getAttachments();
		final Map<String, RequestBody> partMap = new HashMap<>();

		// The files are not read here; RequestBody.create keeps the File, and its bytes are
		// streamed when the request is written.
		for (int i = 0; i < attachments.size(); i++) {
			final String attachment = attachments.get(i);
			final File file = new File(attachment);
			final RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
			final String filename = "attachment";
			// The key carries a filename into the Content-Disposition header: Retrofit writes
			// name="<key>", so photo.jpg gives name="attachment"; filename="photo.jpg". Because
			// the map is keyed by that string, two attachments with the same file name leave only
			// the last one.
			partMap.put(String.format("%s\"; filename=\"%s", filename, file.getName()), body);
		}

		try {
			final Call<ResponseBody> call = acopoleHttpService.post(
					getString(R.string.ui_feedback_subject),
					message.getReplyTo(),
					message.getContent(),
					partMap);
			// execute runs the request on the current worker thread and blocks until a response or
			// an exception.
			call.execute();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e("FeedbackService", e.getMessage(), e);
			return;
		}

		// Reached only when the request did not throw, so a failed send keeps the files. Files that
		// no longer exist are skipped.
		deleteAttachment(message);
	}

	private void deleteAttachment(@NonNull final FeedbackMessage message) {
		for (final String attachment : message.getAttachments()) {
			final File file = new File(attachment);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Retrofit interface for the multipart POST; subject, from and body travel as plain parts
	 * alongside the attachment parts.
	 */
	private interface AcopoleHttpService {
		@Multipart
		@POST("acopole")
		Call<ResponseBody> post(@Part("subject") String subject,
								 @Part("from") String replyTo,
								 @Part("body") String feedbackContent,
								 @PartMap Map<String, RequestBody> attachment
		);
	}
}
