/*
 * Lists the changes between app versions, parsed from a raw JSON resource. The adapter is created
 * once in onCreate and survives rotations with the retained instance. Each onViewCreated attaches
 * the adapter, hides the list, parses the file on the io scheduler and shows the list on success.
 * Every subscription goes into a CompositeDisposable that is disposed in onDestroy.
 */
package net.garvotia.fragment.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.adapter.ChangeLogAdapter;
import net.garvotia.data.model.ChangeLog;
import net.garvotia.fragment.ListFragment;
import net.garvotia.utils.LogUtil;

import org.apache.commons.io.IOUtils;

/** Liste les changements des differentes versions. */
public class ChangeLogFragment extends ListFragment {

    private static final String TAG = LogUtil.makeLogTag(ChangeLogFragment.class);

    private ChangeLogAdapter mAdapter;
    /**
     * Collects the parse subscriptions, one for each view creation, for disposal in onDestroy.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mAdapter and mDisposables across rotations, while the view
        // and list are rebuilt each time.
        setRetainInstance(true);
        mAdapter = new ChangeLogAdapter(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the list hidden, with no animation, until the data arrives; setListShown(true)
        // then reveals it.
        setListShownNoAnimation(false);
        setListAdapter(mAdapter);

        // Runs on every view creation, so the resource is re-read after each rotation even though
        // the adapter already holds the data.
        getChangeLog()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<List<ChangeLog>>() {
                    @Override
                    public void onSuccess(List<ChangeLog> changeLogs) {
                        if (isDisposed()) return;

                        mAdapter.setChangeLogs(changeLogs);
                        setListShown(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the error is only logged and the list stays hidden.
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    @Override
    public void onDestroy() {
        mDisposables.dispose();
        super.onDestroy();
    }

    /**
     * Parses the raw resource with Gson into an ArrayList of ChangeLog; the anonymous TypeToken
     * subclass captures the generic type for Gson. closeQuietly skips null streams and swallows
     * close errors, so cleanup also works when opening the resource fails. Parse exceptions reach
     * the observer's onError.
     */
    private Single<List<ChangeLog>> getChangeLog() {
        return Single.fromCallable(() -> {
            InputStream inputStream = null;
            InputStreamReader streamReader = null;

            try {
                inputStream = getResources().openRawResource(R.raw.changelog);
                streamReader = new InputStreamReader(inputStream);

                Gson gson = new Gson();
                Type collectionType = new TypeToken<ArrayList<ChangeLog>>() {
                }.getType();

                return gson.fromJson(streamReader, collectionType);
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(streamReader);
            }
        });
    }
}
