/*
 * Shows the stored groups in a draggable RecyclerView and lets the user add, rename, delete and
 * reorder them through dialogs and a contextual action mode. Groups flow from
 * GroupsDatabaseGateway.getGroups through load into the GroupAdapter. Each insert, update or
 * remove reloads the list silently on success and calls SyncService.startWrite. The gateway,
 * adapter and ItemTouchHelper are built once in onCreate and kept by the retained instance, while
 * views are rebound in onViewCreated. A non-null mActionMode switches row clicks from renaming to
 * toggling selection. saveOrder writes the adapter positions back as group orders when the view is
 * destroyed and before each rename.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.adapter.GroupAdapter;
import net.garvotia.data.gateway.database.GroupsDatabaseGateway;
import net.garvotia.data.model.Group;
import net.garvotia.service.SyncService;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.ClickableViewHolder;
import net.garvotia.view.ErrorMessageTextView;
import net.garvotia.view.drag.OnDragListener;
import net.garvotia.view.drag.SimpleItemTouchHelperCallback;

/**
 * Fragment de gestion des groupes.
 */
public class GroupsFragment extends Fragment {

    private static final String TAG = LogUtil.makeLogTag(GroupsFragment.class);

    private GroupsDatabaseGateway mGroupsDatabaseGateway;

    private RecyclerView mRecyclerView;
    private GroupAdapter mGroupAdapter;
    private FloatingActionButton mFab;

    private View mProgressBar;
    private ErrorMessageTextView mMessageTextView;

    private ActionMode mActionMode;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Holds only the subscriptions made by load, which adds them through doOnSubscribe; the write
     * observers below drop their Disposable. It is disposed in onDestroy, not onDestroyView.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * The adapter calls this from a row to start a drag, so mItemTouchHelper must already exist;
     * onCreate builds it before any view or drag exists.
     */
    private OnDragListener mOnDragListener = new OnDragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    };

    /**
     * Active while rows are selected. On Lollipop and later it darkens the status bar, and it
     * hides the FAB; onDestroyActionMode restores both.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final Activity activity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int actionModeStatusBarColor = ContextCompat.getColor(activity, R.color.action_mode_dark);
                activity.getWindow().setStatusBarColor(actionModeStatusBarColor);
            }
            activity.getMenuInflater().inflate(R.menu.fragment_groups_contextual, menu);
            mFab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The mode is stored here because the result of startSupportActionMode in onLongClick
            // is not kept; invalidate from onItemSelected also re-enters here.
            mActionMode = mode;
            // Renaming works on a single group, so Edit is hidden once two or more rows are
            // checked.
            menu.findItem(R.id.menuEdit).setVisible(!mGroupAdapter.hasMultipleItemsChecked());
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menuDelete) {
                deleteSelectedGroups();
            } else if (item.getItemId() == R.id.menuEdit) {
                editCheckedItem();
            }
            // Both actions read the selection synchronously before finish runs, which matters
            // because onDestroyActionMode clears it.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int statusBarColor = ContextCompat.getColor(getActivity(), R.color.acapulco_dark);
                getActivity().getWindow().setStatusBarColor(statusBarColor);
            }

            // Clearing the selection and then notifying redraws every row unchecked; nulling
            // mActionMode sends later taps back to rename.
            mGroupAdapter.clearSelection();
            mActionMode = null;
            mGroupAdapter.notifyDataSetChanged();
            mFab.show();
        }
    };

    /**
     * Outside action mode a tap renames and a long press starts selection mode. Inside it, both
     * gestures toggle the row's check.
     */
    private ClickableViewHolder.OnClickListener mOnClickListener = new ClickableViewHolder.OnClickListener() {

        @Override
        public void onClick(View view, int position) {
            if (mActionMode == null) {
                editItem(position);
            } else {
                onItemSelected(position);
            }
        }

        @Override
        public boolean onLongClick(View view, int position) {
            if (mActionMode == null) {
                ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }

            // Toggles rather than sets, so a long press on a row that is already checked unchecks
            // it.
            onItemSelected(position);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the gateway, adapter and touch helper across configuration
        // changes, so onViewCreated reattaches the same adapter to the new views.
        setRetainInstance(true);
        mGroupsDatabaseGateway = new GroupsDatabaseGateway();

        // When the host activity's intent carries this extra, the add dialog opens at once, before
        // the view exists; addGroup reads mGroupAdapter only after the user confirms.
        if (getActivity().getIntent().hasExtra("net.garvotia.activity.GroupsActivity.EXTRA_WITH_ADD")) {
            requestNewGroup();
        }

        mGroupAdapter = new GroupAdapter(getActivity(), mOnDragListener, mOnClickListener);

        // Drag handling goes through a callback built on the adapter; saveOrder later compares the
        // adapter positions with the stored orders.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mGroupAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);

        AnswerUtils.logContentView("GroupsView");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(android.R.id.list);
        // Reattached on every view creation because each new view has a new RecyclerView.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mGroupAdapter);

        mFab = view.findViewById(R.id.menuAdd);
        mFab.setOnClickListener(v -> requestNewGroup());

        mProgressBar = view.findViewById(android.R.id.progress);
        mMessageTextView = view.findViewById(android.R.id.empty);

        // A non-silent first load hides the list behind the progress bar until the groups arrive.
        load(false);
    }

    @Override
    public void onDestroyView() {
        // Persists any reordering from drags before the view goes away. The subscription is not
        // tracked, and errors are only logged.
        saveOrder()
                .subscribe(() -> { }, e -> Log.e(TAG, e.getMessage(), e));
        super.onDestroyView();
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (mActionMode == null) {
            editItem(position);
        } else {
            onItemSelected(position);
        }
    }

    /**
     * shown=false shows the progress bar, hides the empty message and makes the list INVISIBLE so
     * it keeps its layout space. shown=true with zero items shows the list, hides the progress bar
     * and shows the empty message.
     */
    public void setListShown(boolean shown) {
        mRecyclerView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        mProgressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
        final boolean isEmpty = mRecyclerView.getAdapter().getItemCount() == 0 && shown;
        mMessageTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * silent=true keeps the current list on screen during the refresh and is used after writes;
     * silent=false switches to the progress bar first.
     */
    private void load(final boolean silent) {
        if (!silent) {
            setListShown(false);
        }
        final Single<List<Group>> network = mGroupsDatabaseGateway.getGroups();
        network.doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<List<Group>>() {

                    @Override
                    public void onSuccess(List<Group> value) {
                        // Drops a result that arrives after onDestroy has disposed the
                        // subscription.
                        if (isDisposed()) {
                            return;
                        }
                        mGroupAdapter.switchItems(value);
                        setListShown(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancels a pending load. After dispose the composite disposes anything added later
        // immediately.
        mDisposables.dispose();
        super.onDestroy();
    }

    /**
     * The false flag disallows empty input, so addGroup is not handed an empty name from this
     * dialog.
     */
    private void requestNewGroup() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.ui_groups_add)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(0, 0, false, (dialog, input) -> addGroup(input.toString()))
                .show();
    }

    private void addGroup(String name) {
        final Group group = new Group();
        group.setName(name);
        // Appends at the end: with 3 groups listed the new group gets order 3, the position after
        // the last one.
        group.setOrder(mGroupAdapter.getItemCount());

        mGroupsDatabaseGateway.insert(group)
                .subscribeWith(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onComplete() {
                        load(true);
                        SyncService.startWrite(getActivity());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    private void updateGroup(Group group) {
        // Pending order changes are written first and the rename only after them through andThen,
        // so a rename after a drag persists both.
        saveOrder()
                .andThen(mGroupsDatabaseGateway.update(group))
                .subscribeWith(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onComplete() {
                        load(true);
                        SyncService.startWrite(getActivity());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });

    }

    private Group getGroup(int position) {
        return mGroupAdapter.getItem(position);
    }

    /**
     * Assigns each group its current adapter position as its order and collects only the groups
     * whose stored order differed. Example: dragging the item at position 2 to the top leaves
     * orders 2,0,1 at positions 0,1,2, so all three are updated. With no changes the gateway still
     * gets an empty list, and no sync is started.
     */
    private Completable saveOrder() {
        final List<Group> orderedGroup = new ArrayList<>();
        for (int position = 0; position < mGroupAdapter.getItemCount(); position++) {
            final Group group = mGroupAdapter.getItem(position);
            if (position != group.getOrder()) {
                // The adapter's Group objects are changed in place here, before the returned
                // Completable is subscribed.
                group.setOrder(position);
                orderedGroup.add(group);
            }
        }
        if (!orderedGroup.isEmpty()) {
            // The sync starts when the Completable is built, not when the update completes.
            SyncService.startWrite(getActivity());
        }
        return mGroupsDatabaseGateway.update(orderedGroup);
    }

    /**
     * Unchecking the last checked row ends the mode. Otherwise invalidate re-runs
     * onPrepareActionMode so the Edit visibility follows the new count.
     */
    public void onItemSelected(int position) {
        mGroupAdapter.toggleItemCheck(position);

        if (mActionMode != null) {
            if (!mGroupAdapter.hasItemChecked()) {
                mActionMode.finish();
            } else {
                mActionMode.invalidate();
            }
        }
    }

    private void editCheckedItem() {
        // Edit is only visible when a single row is checked, so the first checked position is that
        // row.
        editItem(mGroupAdapter.getFirstCheckedPosition());
    }

    private void editItem(final int position) {
        final Group group = getGroup(position);

        new MaterialDialog.Builder(getActivity())
                .title(R.string.ui_rename)
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(null, group.getName(), false, (dialog, input) -> {
                        group.setName(input.toString());
                        updateGroup(group);
                })
                .showListener(di -> {
                    final MaterialDialog dialog = (MaterialDialog) di;
                    // Selecting the whole prefilled name lets typing replace it outright.
                    dialog.getInputEditText().selectAll();
                })
                .show();
    }

    private void deleteSelectedGroups() {
        final List<Group> toDelete = new ArrayList<>();
        final SparseBooleanArray checkedItemPositions = mGroupAdapter.getSelectedPositions();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final boolean isChecked = checkedItemPositions.valueAt(i);
            final int position = checkedItemPositions.keyAt(i);
            // The SparseBooleanArray can keep false entries for rows that were toggled off, so
            // only true values are deleted.
            if (isChecked) {
                toDelete.add(getGroup(position));
            }
        }

        mGroupsDatabaseGateway.remove(toDelete)
                .subscribeWith(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onComplete() {
                        SyncService.startWrite(getActivity());
                        load(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

}
