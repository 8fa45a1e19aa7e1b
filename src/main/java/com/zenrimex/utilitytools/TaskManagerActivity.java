package com.zenrimex.utilitytools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zenrimex.network.ConnectionMaintainService;

import app.connection2.ConnectionActivity;
import app.R;
import app.binding.ListToolbarBinding;
import app.connection.ServerInfo;
import app.connection.SocketConnection;
import app.connection.UdpConnection;
import app.crypto.AndroidUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Lists the processes running on the connected server and can end one of them. A background task
 * started in onResume refreshes the list, and onPause stops that task.
 */
public final class TaskManagerActivity extends ConnectionActivity {
    /**
     * This is the list the adapter reads. Only onProgressUpdate writes to it, on the UI thread.
     * The background task fills its own list and copies it here.
     */
    private final ArrayList<ProcessInfo> processInfoList = new ArrayList<>();
    private ProcessListAdapter adapter;
    private SocketConnection socket;
    /**
     * Set by the dialog's OK button on the UI thread, then taken and cleared by the loader loop.
     * While it is non-null, the loop sends an end-task request instead of a list request. Only one
     * request is held, so a second choice made before the loop reads it replaces the first.
     */
    private ProcessInfo pendingInfo;
    /**
     * onPause sets this and each task run clears it at start. The loader loop exits once it is
     * true.
     */
    private boolean stopped;
    /**
     * The loader started in onResume. onPause cancels it, so a run that ends late neither closes
     * the screen nor keeps polling.
     */
    private LoadProcessesTask loadTask;

    private ListToolbarBinding binding;

    public ListToolbarBinding getBinding() {
        return binding;
    }

    public ProcessListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ProcessListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Fields default to empty strings and zero, so any field the server does not send shows as
     * blank or 0.
     */
    private static final class ProcessInfo {
        private String description = "";
        private int pid; //PID
        private String name = "";
        private long cPUUsage;
        private long workingSet;

        /**
         * Makes a snapshot for the UI list. Clearing or refilling the background list then cannot
         * change the rows on screen.
         */
        public ProcessInfo(ProcessInfo processInfo) {
            pid = processInfo.pid;
            name = processInfo.name;
            description = processInfo.description;
            workingSet = processInfo.workingSet;
            cPUUsage = processInfo.cPUUsage;
        }

        public ProcessInfo() {
        }

        public String getDescription() {
            return description;
        }

        public int getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public long getCPUUsage() {
            return cPUUsage;
        }

        public long getWorkingSet() {
            return workingSet;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCPUUsage(long cPUUsage) {
            this.cPUUsage = cPUUsage;
        }

        public void setWorkingSet(long workingSet) {
            this.workingSet = workingSet;
        }
    }

    public final class ProcessListAdapter extends RecyclerView.Adapter<ProcessListAdapter.ProcessViewHolder> {
        public final class ProcessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView nameView;
            private TextView descriptionView;
            private TextView workingSetView;
            private TextView cPUUsageView;

            public ProcessViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameView = itemView.findViewById(R.id.name);
                descriptionView = itemView.findViewById(R.id.description);
                workingSetView = itemView.findViewById(R.id.working_set);
                cPUUsageView = itemView.findViewById(R.id.cpu_usage);
            }

            public TextView getNameView() {
                return nameView;
            }

            public TextView getDescriptionView() {
                return descriptionView;
            }

            public TextView getWorkingSetView() {
                return workingSetView;
            }

            public TextView getCPUUsageView() {
                return cPUUsageView;
            }

            @Override
            public void onClick(View v) {
                RecyclerView itemList = binding == null ? null : binding.itemList;
                if (itemList == null) return;
                int pos_ = itemList.getChildAdapterPosition(v);
                // Right after a new listing and before the next layout pass, the row has no
                // position.
                if (pos_ == RecyclerView.NO_POSITION) return;
                // This is the UI-side copy, so the pid and name sent are the ones shown when the
                // row was tapped.
                ProcessInfo processInfo = processInfoList.get(pos_);
                AlertDialog.Builder builder = new AlertDialog.Builder(TaskManagerActivity.this);
                builder.setTitle(R.string.end_task)
                        .setMessage(getString(R.string.end_task_msg) + processInfo.getName() + "?")
                        .setPositiveButton(R.string.ok, (dialog, which) -> setCurrentProcess(processInfo))
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }

            private void setCurrentProcess(ProcessInfo processInfo) {
                pendingInfo = processInfo;
            }
        }

        @Override
        public void onBindViewHolder(ProcessViewHolder holder, int position) {
            ProcessInfo processInfo = processInfoList.get(position);
            holder.getNameView().setText(processInfo.getName());
            holder.getDescriptionView().setText(processInfo.getDescription());
            // The two parts are joined with no separator between them.
            String[] strFileSize = AndroidUtils.formatFileSize(processInfo.getWorkingSet());
            String fileSize = strFileSize[0] + strFileSize[1];
            holder.getWorkingSetView().setText(fileSize);
            holder.getCPUUsageView().setText(processInfo.getCPUUsage() + "%");
        }

        @Override
        public ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflater = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_process_info, parent, false
                    );
            return new ProcessViewHolder(inflater);
        }

        @Override
        public int getItemCount() {
            return processInfoList.size();
        }
    }

    /**
     * Talks to the server over TCP. It sends opcode 0 to get a listing or opcode 1 to end a
     * process. It holds the activity weakly so a finished activity is not kept alive.
     */
    private static final class LoadProcessesTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<TaskManagerActivity> activityRef;
        /**
         * Filled on the background thread and cleared before each listing. The UI only sees copies
         * of it.
         */
        private final ArrayList<ProcessInfo> processInfoList;
        /** A copy of each finished listing, which the UI copies from while the next one is read. */
        private volatile ArrayList<ProcessInfo> listing;

        public LoadProcessesTask(TaskManagerActivity activity) {
            activityRef = new WeakReference<>(activity);
            processInfoList = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            TaskManagerActivity activity = activityRef.get();
            if (activity == null) return false;
            // Clears the flag left by the previous onPause, so a resumed run enters the loop.
            activity.stopped = false;

            UdpConnection udpConnection = ConnectionMaintainService.Companion.getLocalConnection();
            ServerInfo server = udpConnection == null ? null : udpConnection.getServer();
            InetAddress serverAddress = server == null ? null : server.getInetAddress();
            if (udpConnection == null || serverAddress == null) return false;
            try {
                // A one-byte buffer that is reused. It first goes over UDP as 35 to ask for the
                // task-manager socket, then is rewritten as opcode 0 or 1 for the TCP socket.
                byte[] tmData = {35};
                if (!udpConnection.sendToServer(tmData)) return false;

                // Port 28453 must match the server's listener.
                activity.socket = new SocketConnection(serverAddress, 28453);
                loop:
                while (!activity.stopped) {
                    SocketConnection socket = activity.socket;
                    if (socket == null) continue;

                    if (activity.pendingInfo == null) {
                        tmData[0] = 0;
                        socket.write(tmData);

                        // Reply 0 means a listing follows. Any other reply ends the task with
                        // false, which closes the activity.
                        byte message = socket.readByte();
                        if (message == 0) {
                            //list all processes
                            processInfoList.clear();
                            // Each record starts with a flag byte: 0 means a pid int follows, 3
                            // ends the list. Then come tagged fields in order: name, description,
                            // working set, CPU usage. Tag 2 comes before a UTF-16 string and tag 1
                            // before a long. A field whose tag does not match keeps its default.
                            while (true) {
                                ProcessInfo processInfo = new ProcessInfo();
                                byte flag = socket.readByte();
                                if (flag == 0) {
                                    processInfo.setPid(socket.readInt());
                                } else if (flag == 3) {
                                    // Tells the UI to copy the finished list, then waits about one
                                    // second before the next request.
                                    listing = new ArrayList<>(processInfoList);
                                    publishProgress(0); //update UI
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Goes back to the outer loop, which checks stopped and
                                    // pendingInfo again before the next request.
                                    continue loop; //go to the outer loop
                                }

                                if (socket.readByte() == 2) {
                                    processInfo.setName(socket.readUtf16String());
                                }

                                if (socket.readByte() == 2) {
                                    processInfo.setDescription(socket.readUtf16String());
                                }

                                if (socket.readByte() == 1) {
                                    processInfo.setWorkingSet(socket.readLong());
                                }

                                // The CPU tag is kept in flag so the skip loop below can start
                                // from it. If it is already 3, no more bytes are read for this
                                // record.
                                flag = socket.readByte();
                                if (flag == 1) {
                                    processInfo.setCPUUsage(socket.readLong());
                                }
                                processInfoList.add(processInfo);
                                // Skips bytes until the record terminator 3.
                                while (true) {
                                    if (flag == 3) break;
                                    flag = socket.readByte();
                                }
                            }
                        } else {
                            //error
                            return false;
                        }
                    } else {
                        ProcessInfo processInfo = activity.pendingInfo;
                        if (processInfo == null) continue;
                        // End-task request: opcode 1, then the pid as an int, then the name.
                        tmData[0] = 1;
                        socket.write(tmData);
                        socket.writeInt(processInfo.getPid());
                        socket.writeString(processInfo.getName());
                        // Cleared before the reply is read, so the next pass goes back to listing.
                        activity.pendingInfo = null;
                        byte message = socket.readByte();
                        if (message == 0) {
                            publishProgress(1); //Done
                        } else {
                            publishProgress(2); //failed
                        }
                    } //end else

                } //end outer while-loop

            } catch (IOException e2) {
                // This also catches the failure caused by onPause closing the socket.
                // That task was cancelled, so onPostExecute does not run and no error shows.
                e2.printStackTrace();
                return false;
            }
            // Reached only when the loop ends because stopped became true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == null) return;
            TaskManagerActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.socket != null) activity.socket.close();
            // The failure toast and finish happen only when the run was not ended by onPause.
            if (!result && !activity.stopped) {
                Toast.makeText(activity, R.string.load_task_failed, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TaskManagerActivity activity = activityRef.get();
            if (activity == null) return;

            Integer value = values[0];
            if (value == null) return;
            // 0 means a new listing is ready, 1 means end task succeeded, 2 means it failed.
            switch (value) {
                case 1: //Done
                    activity.showSnackbar(R.string.done, Snackbar.LENGTH_LONG);
                    break;
                case 2: //failed
                    activity.showSnackbar(R.string.failed, Snackbar.LENGTH_LONG);
                    break;
                case 0: {
                    if (activity.binding != null && activity.binding.loadingBar != null) {
                        activity.binding.loadingBar.hide();
                    }
                    // The list is replaced with copies on the UI thread, so adapter data only
                    // changes here.
                    activity.processInfoList.clear();
                    for (ProcessInfo processInfo : listing) activity.processInfoList.add(
                            new ProcessInfo(processInfo)
                    );
                    if (activity.adapter != null) activity.adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the inflated layout.
        setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        ListToolbarBinding binding = DataBindingUtil.setContentView(
                this, R.layout.activity_task_manager
        );
        binding.setLifecycleOwner(this);
        this.binding = binding;

        if (ConnectionMaintainService.Companion.isConnectionActive()) showAd(binding.rootLayout);

        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        binding.itemList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        binding.itemList.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        setAdapter(new ProcessListAdapter());
        binding.itemList.setAdapter(getAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set and the task cancelled before the socket is closed, so the IOException
        // this causes in the loop ends the task without an error toast.
        stopped = true;
        if (loadTask != null) loadTask.cancel(false);
        if (socket != null) socket.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (binding != null && binding.loadingBar != null) binding.loadingBar.show();
        // A new task is started on every resume. The previous one was stopped in onPause.
        loadTask = new LoadProcessesTask(this);
        loadTask.execute();
    }

    private void showSnackbar(int messageRes, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container), messageRes, duration);
        snackbar.getView().setBackgroundResource(R.drawable.snack_bar_style);
        // This replaces the duration argument, so every snackbar shows for Snackbar.LENGTH_SHORT.
        snackbar.setDuration(Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
}
