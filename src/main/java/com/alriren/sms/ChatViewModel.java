/*
 * Holds the message list for one conversation and runs every repository call on a single
 * background thread, handing results back to the main thread through a Handler. Callers set the
 * phone number first. Reload, search and each write-then-refresh action then load the conversation
 * for that number and publish a fresh list copy into LiveData. A generation counter guarded by the
 * object's lock lets only the newest reload publish its result. A volatile cleared flag is checked
 * before queueing, on the worker and again on the main thread, so calls become no-ops once
 * onCleared has run.
 */
package com.alriren.sms;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public class ChatViewModel extends AndroidViewModel {

    public interface SendCallback {
        /**
         * Receives the row id returned for a saved outgoing placeholder, and is called on the main
         * thread.
         */
        void onQueued(long localDatabaseId);
    }

    private final MessageRepository repository;
    /**
     * One worker thread, so queued writes and loads run one at a time in submission order; a
     * toggleStar queued before a reload reaches the repository first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<List<Message>> messages = new MutableLiveData<>();
    /**
     * Stays null until setPhoneNumber is called; reload does nothing and
     * getScheduledForCurrentChat returns an empty list while it is null or blank.
     */
    private String phoneNumber;
    private String searchKeyword = "";
    /**
     * Volatile because it is read from the worker thread as well as the main thread.
     */
    private volatile boolean cleared = false;
    /**
     * Incremented for each reload and on clear, always under the object's lock; a posted result
     * compares the value it captured with this to tell whether it is still the newest.
     */
    private long reloadGeneration = 0L;
    /**
     * Handle to the last submitted load, so a newer reload or onCleared can cancel it.
     */
    private Future<?> reloadTask;

    public ChatViewModel(Application application) {
        super(application);
        repository = new MessageRepository(application, new AppDatabaseHelper(application));
    }

    public LiveData<List<Message>> getMessages() {
        return messages;
    }

    /**
     * Only stores the number; no load starts until reload or setSearchKeyword is called.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (cleared) return;
        this.phoneNumber = phoneNumber;
    }

    public void setSearchKeyword(String keyword) {
        if (cleared) return;
        // Null becomes empty so the repository always receives a non-null keyword.
        this.searchKeyword = keyword != null ? keyword : "";
        reload();
    }

    public void reload() {
        if (cleared) return;
        // Copied to locals so the task loads with the values of this moment, even if the setters
        // change the fields before it runs.
        final String number = phoneNumber;
        if (number == null || number.trim().isEmpty()) {
            return;
        }

        final String keyword = searchKeyword != null ? searchKeyword : "";
        final long generation;
        synchronized (this) {
            if (cleared) return;
            // Each call gets a strictly larger number; two quick reloads get 1 and 2, and only the
            // result tagged 2 can reach LiveData.
            generation = ++reloadGeneration;
            if (reloadTask != null) {
                // Interrupts the older load if it is still running; if its result arrives anyway,
                // the generation check drops it.
                reloadTask.cancel(true);
                reloadTask = null;
            }
        }

        try {
            synchronized (this) {
                // Rechecked under the lock because onCleared may have run between the two
                // synchronized blocks and shut the executor down.
                if (cleared) return;
                reloadTask = executor.submit(() -> {
                    List<Message> result;
                    try {
                        result = repository.loadConversation(number, keyword);
                    } catch (Exception e) {
                        // A failed load leaves the currently published list untouched.
                        e.printStackTrace();
                        return;
                    }

                    if (cleared) return;

                    // Copied so later changes to the repository's list cannot reach the published
                    // value; null becomes an empty list so observers always get a list.
                    final List<Message> finalResult = result != null
                            ? new ArrayList<>(result)
                            : new ArrayList<>();
                    mainHandler.post(() -> {
                        if (cleared) return;
                        synchronized (ChatViewModel.this) {
                            // A newer reload has started; drop this stale result.
                            if (generation != reloadGeneration) {
                                return;
                            }
                        }
                        messages.setValue(finalResult);
                    });
                });
            }
        } catch (RejectedExecutionException e) {
            // Submissions are rejected after shutdownNow in onCleared; only a rejection while the
            // model is still live is logged.
            if (!cleared) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread. It appends to a copy of the current
     * list without touching the repository, and a later reload replaces the list with what the
     * repository returns.
     */
    public void onIncomingMessage(Message message) {
        if (cleared || message == null) return;
        
        List<Message> current = messages.getValue();
        List<Message> updated = (current != null) ? new ArrayList<>(current) : new ArrayList<>();
        updated.add(message);
        messages.setValue(updated);
    }

    /**
     * Saves on the worker, then hands the new row id to the callback on the main thread; nothing
     * is delivered if saving throws or the model is cleared first.
     */
    public void saveOutgoingPlaceholder(String address, String body, SendCallback callback) {
        if (cleared) return;
        executeSafely(() -> {
            final long id;
            try {
                id = repository.saveOutgoingPlaceholder(address, body);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (callback != null) {
                    callback.onQueued(id);
                }
            });
        });
    }

    /**
     * After a successful update a reload is posted to the main thread so the list reflects the new
     * status; on failure the list stays as it is.
     */
    public void updateStatus(long messageId, int type, int status) {
        if (cleared) return;
        executeSafely(() -> {
            try {
                repository.updateStatus(messageId, type, status);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (!cleared) reload();
            });
        });
    }

    /**
     * Follows the same write-then-reload path as updateStatus.
     */
    public void toggleStar(long messageId) {
        if (cleared) return;
        executeSafely(() -> {
            try {
                repository.toggleStar(messageId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (!cleared) reload();
            });
        });
    }

    /**
     * onDone runs whenever the delete call returns without throwing, but a reload follows only
     * when the repository reports true.
     */
    public void deleteMessage(long messageId, Runnable onDone) {
        if (cleared) return;
        executeSafely(() -> {
            final boolean deleted;
            try {
                deleted = repository.deleteMessage(messageId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (onDone != null) {
                    onDone.run();
                }
                if (deleted) {
                    reload();
                }
            });
        });
    }

    /**
     * onDone runs before the reload is requested, and a reload always follows a clear that did not
     * throw.
     */
    public void clearConversation(String address, Runnable onDone) {
        if (cleared) return;
        executeSafely(() -> {
            try {
                repository.clearConversation(address);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (onDone != null) {
                    onDone.run();
                }
                reload();
            });
        });
    }

    /**
     * No reload follows, so this call does not refresh the visible list.
     */
    public void setBlocked(String address, boolean blocked, Runnable onDone) {
        if (cleared) return;
        executeSafely(() -> {
            try {
                repository.setBlocked(address, blocked);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (onDone != null) {
                    onDone.run();
                }
            });
        });
    }

    /**
     * The body reaches the callback on the main thread; if the lookup throws, nothing is delivered
     * and the callback never runs.
     */
    public void fetchMessageBody(long messageId, Consumer<String> callback) {
        if (cleared) return;
        executeSafely(() -> {
            final String body;
            try {
                body = repository.getMessageBody(messageId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (callback != null) {
                    callback.accept(body);
                }
            });
        });
    }

    /**
     * Synchronously queries the pending scheduled SMS for the current phoneNumber.
     */
    public List<AppDatabaseHelper.ScheduledSms> getScheduledForCurrentChat() {
        // Runs on the calling thread, unlike the other repository calls here; any exception is
        // logged and turned into an empty list.
        if (cleared || phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return repository.getScheduledFor(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Cancels a scheduled SMS on a background thread.
     */
    public void cancelScheduled(long scheduledId, Runnable onDone) {
        // onDone runs on the main thread, and only after the deletion returns without throwing.
        if (cleared) return;
        executeSafely(() -> {
            try {
                repository.deleteScheduled(scheduledId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (cleared) return;
            mainHandler.post(() -> {
                if (cleared) return;
                if (onDone != null) onDone.run();
            });
        });
    }

    /**
     * Runs a task on the worker only while the model is live; exceptions from the task are logged
     * instead of reaching the executor, and a rejection after shutdown is swallowed.
     */
    private void executeSafely(Runnable task) {
        if (task == null || cleared) return;
        try {
            executor.execute(() -> {
                // Tasks queued before onCleared may still be waiting; this check skips them once
                // cleared is set.
                if (cleared) return;
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException e) {
            if (!cleared) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCleared() {
        // Set first so that any task or posted callback checking it from now on exits early.
        cleared = true;
        synchronized (this) {
            // Bumping the counter invalidates any result already posted for the current reload.
            reloadGeneration++;
            if (reloadTask != null) {
                reloadTask.cancel(true);
                reloadTask = null;
            }
        }
        // Drops every pending post on this handler, including queued results and callbacks.
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupts the running task and discards queued ones; later submissions throw
        // RejectedExecutionException, which reload and executeSafely catch.
        executor.shutdownNow();
        super.onCleared();
    }
}
