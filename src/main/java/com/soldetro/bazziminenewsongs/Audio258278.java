package com.soldetro.bazziminenewsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click, track-click and track-context-menu listener, so
 * refreshPlaylistView passes this instance three times when it builds the PlaylistAdapter.
 */
public class Audio258278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	// variables
    int activityIndex = -1;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private static boolean isFirstLaunch = true;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog, the system
	 * settings screen or a permission request is open, and -1 when nothing is pending. The same
	 * value is used as the requestPermissions request code, so onRequestPermissionsResult switches
	 * on it.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * The playlist position of the track waiting to be set as a sound, or -1. onActivityResult
	 * continues the request only when this value and pendingPermissionCode are both set.
	 */
	private int pendingPermissionExtra = -1;
    /**
     * Root view of the track info dialog (id 2), kept so that onPrepareDialog can fill its rows
     * and onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved and restored across recreation,
     * set back to 0 whenever new info is shown, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what the track info dialog shows. showTrackInfo fills them and sets
     * album, artist and year to empty strings, so those rows are hidden; onSaveInstanceState
     * writes all of them and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is shown. It is saved
     * as a parcelable, so onCreate can tell that a fetch was under way, and it is cleared by
     * showTrackInfo, by cancelling the dialog and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    // task that gets information about the selected track, if any
    TrackInfoTask metadataTask;
    /**
     * URI of the last stream whose info lookup returned no metadata. isNewBadHtml compares against
     * it, so the same stream shows its info at once instead of being queried again.
     */
    volatile String lastBadHtml;
	// PodcastPlayer playerType setting
	private PlayerType playerType = PlayerType.STREAM;
	// used to show toast messages without subsequent messages queuing up and causing a long delay
	private Toast toast = null; // so we can cancel a previous toast
	/**
	 * Both colours are replaced by applyToolbarColor, which onCreate calls. primaryColor tints the
	 * transport controls and time texts; accentColor tints the shuffle and repeat indicators while
	 * they are off.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1; it becomes
	 * the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Set when bindService is called and cleared only in onStop. It keeps onStart from binding
	 * twice while a bind is pending, and lets onStop unbind a connection that has not reported
	 * yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set before the bind completes, so onStop unbinds the cache service even if
	 * onServiceConnected never ran.
	 */
	private boolean cacheServiceBound = false;
	/**
	 * These five flags gate the context and options menu entries; each one is checked both when
	 * the menu is built and when its item is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Whether the playlist comes from PlaylistManager expansion rather than from the resource
     * arrays. onCreate decides it, or restores it from saved state; it controls the reloads in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or audio service connection starts playback at track
     * 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean pendingDisplayRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open. Its OK button and its cancel listener clear it,
     * and onSaveInstanceState writes it so the dialog's scroll offset is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Created when the activity object is constructed, so it posts to the main thread's looper;
     * the track info code uses it to run dialog work after the current call returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // service that downloads remote files for playback
	private AudioCacheService audioCacheService;
	private CacheStore pendingLoader;
	/**
	 * startCacheSync cancels the previous task before it starts another, and onStop cancels and
	 * clears it.
	 */
	private CacheSyncTask cacheSyncTask;
    // service that plays the audio
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	// playlist
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Flipped by every run of the blink runnable; the current-time text is made visible when the
	 * value was true and invisible when it was false.
	 */
	private boolean blinkOn = false;
	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The last text given to setTrackTitleText, kept even when the view is missing. It is saved
	 * across recreation and compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item, and is null again when that
	 * item is removed; showRefreshIcon and hideRefreshIcon do nothing to the menu while it is
	 * null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Builds the share text for one track. For title "Song", artist "A", no album and year "1999"
	 * the label is "Song (A, 1999)", and remote items get a space and their URI appended. With no
	 * title the label is the URI alone, and a null item gives an empty label; every result is
	 * wrapped in the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (null != item) {
			String trackTitle = item.title;
			if (null != trackTitle && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				trackLabel = trackTitle;
				// The parenthesised part appears only when at least one of artist, album or year
				// is non-empty, and the present parts are joined by ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				// Without a title the raw URI is used as the label, and a null or empty URI
				// becomes "".
				String filenameOnly = item.uri;
				if (null != filenameOnly && filenameOnly.length() > 0) {
					filenameOnly = item.uri;
				} else {
					filenameOnly = "";
				}
				trackLabel = filenameOnly;
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Stores type and index first, so that the dialog callbacks and onRequestPermissionsResult can
	 * find them later. When storage permission is already granted, types 1, 2 and 3 map to the
	 * ringtone, notification and alarm types of RingtoneManager and run at once.
	 */
	private void checkStoragePermissionThenSave(int type, int index) {
		pendingPermissionCode = type;
		pendingPermissionExtra = index;
		boolean needPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
		if (needPermission) {
			// When the platform advises explaining the request, a confirm dialog comes first. OK
			// requests the permission using pendingPermissionCode as the request code; Cancel or
			// dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio258278.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionCode = -1;
								pendingPermissionExtra = -1;
								break; // close dialog and do nothing
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionExtra = -1;
					}
				});
			} else {
				// The result arrives in onRequestPermissionsResult under request code type, and
				// the track index is read back from pendingPermissionExtra.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			switch (type) {
				case 1: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// Cleared on every granted path, including unknown types, so a stale request cannot be
			// resumed later by onActivityResult.
			pendingPermissionCode = -1;
			pendingPermissionExtra = -1;
		}
	}

	// shows a message with a confirm and a cancel button that both report to the same click listener
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); pressing back goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop go to the audio
     * service as intents; prev and next either reach the service or move only the local selection;
     * shuffle and repeat step through their modes.
     */
    @Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				// Play hands the local playlist to the service and starts from the current index,
				// or from 0 when there is no playlist, at position 0.
				audioService.startPosition = 0; // start from beginning
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (null != playlist)? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.soldetro.bazziminenewsongs.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.soldetro.bazziminenewsongs.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// While this playlist is the service's playlist, prev goes to the service. Otherwise
			// it only moves the local selection and redraws the list, and with no playlist it
			// shows an error toast.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio258278.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio258278.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode stored in
			// preferences rather than on the playlist field.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
			// new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
	 * metadata is fetched; id 2 is the track info dialog built around trackInfoView. Any other id
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and drops the cached dialog with
                        // removeDialog, so the next showDialog(3) builds a new one; if the fetch
                        // has already finished, cancelling has no effect.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
			// The inflated view is stored in trackInfoView before the dialog is built, because
			// onPrepareDialog fills its rows on every showDialog(2).
			case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not treat the dialog as still open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Looks up the view once and caches it; does nothing when the current layout has no such view.
	 * setTotalTimeText below follows the same pattern.
	 */
	private void setCurrentTimeText(String text) {
		if (null == timeCurrentView) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (null != timeCurrentView) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (null == timeTotalView) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (null != timeTotalView) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * SEQUENTIAL, and any unlisted mode through the default label placed before it, sets the
	 * shuffle icon tinted with accentColor. SHUFFLE only changes the tint to primaryColor and
	 * keeps the drawable already shown.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
		if (null != view) {
			switch (mode) {
				default:
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows the toast. Menu callers pass null toast text,
	 * so no toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (null != audioService) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// For SHUFFLE the service adopts the local shuffle order when that order
					// exists and either the service has no items or the sizes match. For example,
					// 12 local order entries and 12 service items are copied; with 10 service
					// items the service reshuffles on its own.
					boolean playlistsSynced = null != playlist;
					if (playlistsSynced) {
						playlistsSynced = playlist.shuffleOrder != null
								&& (servicePlaylist.items == null
								|| servicePlaylist.items.size() == 0
								|| playlist.shuffleOrder.size() == servicePlaylist.items.size());
						if (playlistsSynced) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						}
					}
					if (!playlistsSynced) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);
		// The same preferences file is read by getShuffleMode and getRepeatMode; commit writes
		// synchronously before the method continues.
		SharedPreferences prefs = getSharedPreferences("com.soldetro.bazziminenewsongs.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF, and any unlisted mode, shows the plain repeat icon tinted with accentColor. ONE_TRACK
	 * shows the repeat-one icon and ALL_TRACKS the plain icon, both tinted with primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
		if (null != view) {
			switch (mode) {
				default:
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service before the local playlist, then the icon and the REPEAT_MODE preference.
	 * Null or empty toast text skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.soldetro.bazziminenewsongs.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so onSaveInstanceState still
	 * saves the latest text.
	 */
	private void setTrackTitleText(String trackTitle) {
		statusText = trackTitle;
		if (null == trackTitleView) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Pause is shown only while playing with this playlist loaded in the service, and play is
	 * shown in every other case, so at most one of the two is visible.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean isThisPlaylist = isPlaying && isPlaylistPlaying();
		if (null == playButton) {
            playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; a null URI returns false. If
     * lastBadHtml is "x", uri "x" returns false and onPrepareDialog shows the info without
     * fetching.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNewBadHtml = false;
        if (null != uri && !uri.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with the stored type and index; Cancel or dismissal drops them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionCode = type;
        pendingPermissionExtra = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soldetro.bazziminenewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
						pendingPermissionCode = -1;
						pendingPermissionExtra = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionExtra = -1;
            }
        });
    }

	// show a toast, closing any existing one to avoid them building up and taking time to close in sequence.
	private void showToast(String toastText) {
		// One Toast object is reused, and setText replaces the visible message instead of adding
		// to a queue.
		if (null != toastText && toastText.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

    /**
     * A primaryColor of -1 means the toolbar theme's text colour is used; if the theme attribute
     * is missing, the previous primaryColor is kept. accentColor starts equal to primaryColor and
     * is then taken from the theme's accent, with primaryColor as its fallback.
     */
    private void applyToolbarColor(int primaryColor) {

		if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.primaryColor);
		}

		ImageView image = findViewById(R.id.play);
		if (null != image) {
			image.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (null != image) {
			image.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
        textView = findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
        image = findViewById(R.id.prev);
		if (null != image) {
			image.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (null != image) {
			image.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (null != image) {
			image.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (null != image) {
			image.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
    }

    /**
     * Asks PlaylistManager to load the saved JSON file, passing the given maximum age. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
		Intent intent = new Intent("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.LOAD",
				null, this,
				Audio258278_PlaylistManager.class);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILENAME", "Audio258278_playlist.json");
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the static
	 * setLoadedPlaylist, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.SAVE",
				null, this,
				Audio258278_PlaylistManager.class);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILENAME", "Audio258278_playlist.json");
		Audio258278_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores an empty playlist with this id, the current modes and the class name in the manager,
	 * then asks it to fill the playlist from the four resource arrays and save it. It runs under
	 * the application context and shows the refresh spinner until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio258278_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio258278/playlist_739367_686881_258278";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio258278_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258278_track_files);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258278_track_titles);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258278_track_descriptions);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258278_track_types);
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILENAME", "Audio258278_playlist.json");
		intent.putExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshIcon();
	}

    // type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setRingtoneOrSound(int index, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// stream, and telephony when the type is ringtone. Each failed check shows a toast; only
		// when all pass does SetRingtoneService receive the item, the playlist folder and the
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem checkedItem = null;
			if (null != playlist) {
				if (playlist.isValidIndex(index)) {
					checkedItem = playlist.getItem(index);
				}
				if (null != checkedItem) {
					if (checkedItem.type.isStream()) {
						Toast.makeText(Audio258278.this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio258278.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.soldetro.bazziminenewsongs.SetRingtoneService.AUDIO_ITEM", checkedItem);
						intent.putExtra("com.soldetro.bazziminenewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.soldetro.bazziminenewsongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio258278.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio258278.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio258278.this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
    }

	// user clicked on an item in the playlist to start playing it
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio258278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Selects position in the local playlist, then reads the item through the adapter's playlist.
	 * Only when that item and the service both exist does it send a play intent from position 0
	 * without resume, and then bind if not yet bound or refresh the seek bar if bound.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter && null != adapter.playlist) {
			item = adapter.playlist.getItem(position);
		}
		if (null != item && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // start from beginning
            audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soldetro.bazziminenewsongs.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is cached again by the next setTrackTitleText, and updateSeekBar
			// refills the title while the cache is null.
			trackTitleView = null; // to get new text from audio service broadcast
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the play intent lets onServiceConnected finish setting up the seek
				// bar and playlist once the service is reachable.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
                updateSeekBar();
            }
		}
	}

	/**
	 * The group id of each item encodes the action and the item id holds the playlist position;
	 * onContextItemSelected decodes both. An invalid position gives an empty menu, and the
	 * ringtone entry is added only on devices with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// only add menu items if we can find the selected item
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared navigation helper unchanged.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves the first fully visible row (0 when none is) as listIndex and, when a playlist exists,
	 * its player state and current track. getPreferences uses this activity's own file, separate
	 * from the shared mode preferences.
	 */
	private void savePlayerState() {
		if (null != layoutManager) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (null != prefsEdit) {
					prefsEdit.putInt("listIndex", index);
					if (null != playlist) {
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
	 * saved listIndex. With a pending display refresh, it starts track 0 when the service is
	 * stopped, or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (null != recyclerView) {
			if (null == recyclerView.getAdapter()) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (null != playlistAdapter) {
                    playlistAdapter.setPlaylist(playlist);
                }
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingDisplayRefresh && null != playlist && null != audioService) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrackAt(0);
				}
				pendingDisplayRefresh = false;
			}
		}
	}

    /**
     * Removes the spinner and drops any deferred request to show it.
     */
    private void hideRefreshIcon() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // indicate to the user that we're trying to load and expand a new playlist
    private void showRefreshIcon() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady and
        // applied by onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf either returns a constant or throws
	 * IllegalArgumentException for an unknown stored name, so the fallbacks below run only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.soldetro.bazziminenewsongs.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.soldetro.bazziminenewsongs.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * True when the service is bound and holds the same playlist as this activity; the playback
     * state is not checked.
     */
    private boolean isPlaylistPlaying() {
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        // Gives the label used in the stream and no-storage error toasts of setRingtoneOrSound.
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: label = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: label = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: label = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Below API 23 (M) the answer is true; from API 23 on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
		}
        return result;
    }

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return null == telMgr || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// stop blinking the current time text and leave it visible
	private void stopBlinking() {
		// Acts only once timeCurrentView has been looked up. It removes the pending blink
		// callback, clears running and leaves the text visible.
		if (null != blinkTimer && null != timeCurrentView) {
			blinkTimer.handler.removeCallbacks(blinkTimer.blinkRunnable);
			blinkTimer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// start blinking the current time text
	private void startBlinking() {
		// The running flag keeps a second call from posting the blink runnable again while it is
		// active.
		if (null != blinkTimer) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	// hands the given playlist to the audio service, keeping the currently playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Compares the playlist field with the service's playlist, by identity or field by field.
		// If they differ and the service's playlist is not the same playlist as newPlaylist, the
		// method returns without changing the service. If they are the same playlist, the
		// service's current track is located in newPlaylist before the service switches to it.
		if (null != audioService && null != newPlaylist) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (null != currentPlaylist) {
				Playlist.verify();
				Playlist other = playlist;
				boolean same;
				if (other == currentPlaylist) {
					same = true;
				} else if (other instanceof Playlist) {
					same = EqualsHelper.areEqual(currentPlaylist.name, other.name)
							&& EqualsHelper.areEqual(currentPlaylist.ownerClassName, other.ownerClassName)
							&& EqualsHelper.areEqual(currentPlaylist.title, other.title)
							&& EqualsHelper.areEqual(currentPlaylist.folder, other.folder)
							&& EqualsHelper.areEqual(currentPlaylist.shuffleMode, other.shuffleMode)
							&& EqualsHelper.areEqual(currentPlaylist.createMode, other.createMode)
							&& EqualsHelper.areEqual(currentPlaylist.repeatMode, other.repeatMode)
							&& EqualsHelper.areEqual(currentPlaylist.sourceType, other.sourceType)
							&& EqualsHelper.areEqual(currentPlaylist.items, other.items)
							&& EqualsHelper.areEqual(currentPlaylist.shuffleOrder, other.shuffleOrder);
				} else {
					same = false;
				}
				if (!same) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// try to locate the current item in the new list
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is reused unchanged when its item still matches the
					// playing item. Otherwise the playing item is searched for in newPlaylist,
					// first with equals and then by URI ignoring case; for example, if the playing
					// item sits at index 5 of the new list, index becomes 5.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (null != currentItem) {
							if (null != newPlaylist.items) {
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (null != newPlaylist.items && null != uri) {
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state, so the list rows keep
				// showing the current state after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist off the main thread. It clears the
	 * downloaded flag of files that are gone, starts queued downloads when allowed, resets stale
	 * playing states and marks the current track from the service's state. activity must be set
	 * before execute; the result is a Boolean telling whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        // the activity whose cache is being synced
        Audio258278 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (null != activity.playlist && null != activity.audioCacheService) {
				// check all items in playlist and update cache items in cache service
				String extStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because this task only checks whether files
                // exist.
                boolean externalStorageExists = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
				boolean canStartDownloads = Connectivity.canDownload();
				if (null != activity.audioService) {
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item is taken only when the service holds this playlist;
					// otherwise AudioItem.empty() stands in for it.
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (null != item) {
							String path = item.uri;
							boolean isCurrentTrack = false;
							// A track counts as current when the AudioItem.getBaseFilename results
							// of both URIs match, ignoring case.
							if (null != currentItem && null != item.uri && null != currentItem.uri) {
								String baseFilename = AudioItem.getBaseFilename(item.uri);
								String currentBaseFilename = AudioItem.getBaseFilename(currentItem.uri);
								isCurrentTrack = baseFilename.equalsIgnoreCase(currentBaseFilename);
							}
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// An item marked downloaded whose file cannot be found loses that
								// flag. With no external storage, or an empty path, the file
								// counts as missing, so every downloaded item is unmarked.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (externalStorageExists && null != activity.audioCacheService) {
										if (null != path && path.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(path));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.markDownloaded(path, false);
										cacheChanged = true;
									}
								}
								boolean updateMyStatus = true;
								// A QUEUED item starts downloading when Connectivity allows it and
								// the item is downloadable and not a stream, and its status is
								// then left alone for this pass.
								if (canStartDownloads) {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.QUEUED) {
										updateMyStatus = false;
										if (item.isDownloadable() && !item.type.isStream()) {
											activity.audioCacheService.downloadFile(item.uri, false, false);
										}
									}
								}
								if (updateMyStatus) {
									// if this is not the current track but it is showing as playing or streaming,
									// reset to stopped.
									CacheItem.CacheState oldCacheState = cacheItem.state;
									// PLAYING or STREAMING is reset to STOPPED for every item that
									// is not the current track of the playlist the service is
									// playing.
									if (oldCacheState == CacheItem.CacheState.PLAYING || oldCacheState == CacheItem.CacheState.STREAMING) {
										if (!isPlaylist || !isCurrentTrack) {
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
											cacheChanged = true;
										}
									}
								}
							}
							// The current track's state is set from the service even when the
							// track has no cache entry yet: STREAMING or PLAYING while playing,
							// PAUSED while paused, and unchanged otherwise.
							if (isPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// not playing; just check that downloaded files still exist
					int trackCount = activity.playlist.size();
					// Without an audio service only the file existence check runs.
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (null != item) {
							String path = item.uri;
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (externalStorageExists && null != activity.audioCacheService) {
										if (null != path && path.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(path));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.markDownloaded(path, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when something changed and the task was not cancelled, so a
			// task replaced by startCacheSync does not touch the views.
			boolean cacheChanged = (Boolean)result;
			if (!isCancelled()) {
				if (cacheChanged) {
					if (null != activity.recyclerView) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.soldetro.bazziminenewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soldetro.bazziminenewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles PlaylistManager results. Loaded and expanded playlists replace the playlist field,
	 * take their modes from preferences, go to the service and the list, and start a cache sync;
	 * PLAYLIST_NOT_LOADED starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist yet, or when the service's playlist is the same as the old local
				// one.
				boolean wasAlreadyPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio258278_PlaylistManager.getLoadedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back, now carrying the repeat and shuffle modes
                    // taken from preferences.
                    savePlaylist();
                    startCacheSync();
                    if (wasAlreadyPlaying) {
                        // make seekbar and elapsed/total times show correct info for current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
					updateSeekBar();
					// A paused track of this playlist restarts the blinking of the time text after
					// reloading.
					if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasAlreadyPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio258278_PlaylistManager.getLoadedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					startCacheSync();
					if (wasAlreadyPlaying) {
						// make seekbar and elapsed/total times show correct info for current playlist
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}
				}
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshIcon();
			} else if ("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand and then save
				expandPlaylist();
			} else if ("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.soldetro.bazziminenewsongs.PlaylistManager.extra.STATUS");
				if (null != statusStr) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws; only
					// ERROR_EXPANDING has an effect here, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * LOADED starts a cache sync, since startCacheSync needs the cache file loaded. DOWNLOADED or
	 * ALREADY_IN_CACHE with AUTOPLAY set plays the first track whose key equals FROM_URI; if none
	 * matches, nothing happens.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.soldetro.bazziminenewsongs.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (null != playlist && intent.getBooleanExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", false)) {
				// DOWNLOADED or ALREADY_IN_CACHE of a "download and play": the track plays as a tap does
				String uri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
				for (int index = 0; index < playlist.size(); ++index) {
					if (EqualsHelper.areEqual(uri, playlist.getTrackKey(index))) {
						playTrackAt(index);
						break;
					}
				}
			}
		}
	}

	// one CacheSyncTask pass at a time, once the cache service holds this file and the list is shown
	private void startCacheSync() {
		// Runs only when the cache service has this activity's cache file loaded, so nothing is
		// synced while another file is loaded or a switch is pending.
		if (null != playlist && null != audioCacheService && "Audio258278_cache.dat".equals(audioCacheService.loadedFile)) {
			if (null != cacheSyncTask) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED requires a
	 * STATE extra naming a PlaybackState constant, because valueOf throws for anything else.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
                if ("com.soldetro.bazziminenewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.STATE");
                    intent.getIntExtra("com.soldetro.bazziminenewsongs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the seek bar and time to 0:00.
                        case Preparing: {
                            if (null != audioService) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // The seek bar is looked up again here because onStop sets it to null.
                            if (null == seekBar) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // A stopped player clears the title unless it already shows the
                            // no_track text.
                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        }
                        case Playing: {
                            // updateSeekBar also restarts the one-second progress updater.
                            updateSeekBar();
							updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The list is redrawn after every state change so the row for the current
                    // track reflects it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
				} else if ("com.soldetro.bazziminenewsongs.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are applied only while the seek bar is cached, meaning
					// after updateSeekBar and before onStop.
					if (null != seekBar) {
						int position = intent.getIntExtra("com.soldetro.bazziminenewsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
                } else if ("com.soldetro.bazziminenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (null == text || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // if stopped, clear the text unless it already shows "no track"
                        if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                                && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.soldetro.bazziminenewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.soldetro.bazziminenewsongs.broadcast.ERROR".equals(action)) {
                    // The error message replaces the track title.
                    String broadcastError = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.ERROR_MESSAGE");
                    if (null != broadcastError) {
                        setTrackTitleText(broadcastError);
                    }
                }
            }
		}
	}

	/**
	 * Once connected, the service is stored and marked bound, the seek bar and blinking are
	 * updated, and the playlists are reconciled. An empty service receives the local playlist; a
	 * service already holding the same playlist has its object adopted here and in the adapter, so
	 * both refer to one instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
            updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (null != playlist && null != audioService) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (null == newPlaylist || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				if (pendingDisplayRefresh) {
					playTrackAt(0);
					pendingDisplayRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Loads this activity's cache file when the service has none loaded. When a different file is
	 * loaded, this file is recorded as pending and the loaded one is saved; when it is already
	 * loaded, any pending switch is cleared. A sync task then starts without cancelling one that
	 * may already be running.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			LocalBinder binder = (LocalBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

			String cacheFilename = "Audio258278_cache.dat";
			if (cacheFilename.length() > 0) {
                // accept file if there is no loaded file
                if (null == audioCacheService.loadedFile || audioCacheService.loadedFile.length() == 0) {
                    audioCacheService.loadCache(cacheFilename);
                } else if (!cacheFilename.equals(audioCacheService.loadedFile)) {
                    audioCacheService.pendingFile = cacheFilename;
                    audioCacheService.saveCache(audioCacheService.loadedFile);
				} else {
					// stop any previous pending cache switch
                    audioCacheService.pendingFile = "";
                }
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio258278.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

    /**
     * Each run toggles the current-time text between visible and invisible; BlinkTimer supplies
     * the handler and interval that startBlinking uses to post it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
			if (null != timeCurrentView) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
        }
    });

	/**
	 * Looks up the seek bar again on every call and disables it unless this playlist is in the
	 * service. When the track is prepared, it sets the maximum to the duration, shows the position
	 * and total time, with -1 shown as 0:00, and schedules the progress updater while playing.
	 */
	private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null == audioService || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled only while the cached title view is null, as after
                    // onStop or playTrackAt.
                    if (null == trackTitleView) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is in the service;
                        // the time text follows the thumb whenever the service is bound.
                        if (fromUser) { // ignore events caused by program
                            if (null != audioService) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

	/**
	 * Refreshes the seek bar and time and posts itself again after 1000 ms while the service is
	 * playing. The chain ends once playback stops, or on the next run after onStop sets seekBar to
	 * null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != audioService && null != seekBar) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				// if we're still playing, repeat us
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and
	 * both pending values are set, the request continues, for example
	 * checkStoragePermissionThenSave(2, 7); otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionExtra != -1) {
					checkStoragePermissionThenSave(pendingPermissionCode, pendingPermissionExtra);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the music controls, wires the buttons and the list, finds this class's index,
	 * restores saved state and then gets a playlist. If the manager is idle, an expandable
	 * playlist is loaded and any other playlist is built from resources; if it is busy, its
	 * broadcast will deliver the result. Volume stream, ad, rotation and colours are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258278_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id that the inflated root has in its own layout.
			stub.setInflatedId(View.NO_ID);
			View viewStubInflated = stub.inflate();
			if (null == viewStubInflated) {
				stub.setVisibility(View.GONE);
			}
		}

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because this line and later callers such as
        // playTrackAt use recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The index is the position of this class in activity_000_classes, matched as package name
		// plus "." plus the entry. For example, entry "Audio258278" matches
		// "com.soldetro.bazziminenewsongs.Audio258278". When the class is not listed, the index
		// stays -1.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int index = -1;
			int i = 0;
			for (String cls : classNames) {
				if (className.equals(packageName + cls)) {
					index = i;
					break;
				}
				++i;
			}
			activityIndex = index;
		}

        // True when a metadata fetch was under way or the info dialog was open at save time; it
        // decides the maximum age passed to loadPlaylist below.
        boolean trackInfoPending = false;
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html" exactly as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = null != pendingTrackInfoItem || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitleText(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        pendingDisplayRefresh = false;

        if (!Audio258278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
				// while track info is being shown or fetched, don't let the saved playlist expire;
				// otherwise it expires after one day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio258278/playlist_739367_686881_258278";
                builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
                Resources res = getResources();
                String[] filenames = res.getStringArray(R.array.Audio258278_track_files);
                String[] titles = res.getStringArray(R.array.Audio258278_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio258278_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio258278_track_types);
                builder.setTracks(filenames, titles, descriptions, trackTypes);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh action is decided here;
            // after recreation it was restored above.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
			if (Audio258278_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
			}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			rotation = display.getRotation();
		}

        // -1 makes applyToolbarColor use the toolbar theme's colours until onToolbarSwatchReady
        // supplies others.
        applyToolbarColor(-1);
	}
	
	/**
	 * Keeps the share action always visible when enabled, and keeps the refresh item only for
	 * expandable playlists, starting a deferred spinner there. The base class receives the
	 * inflater and the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (null != shareAction) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference after the base class has
	 * finished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

    /**
     * Items whose handled flag ends false also go to the superclass; that includes both shuffle
     * entries, which change the mode and still pass on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.share: {
                String trackLabel = "";
                // With a prepared service the label uses its now-playing text (unless that is
                // no_track) plus the URI of a remote item. Without one it uses the local current
                // track, and an empty label falls back to the activity's name.
                if (null != audioService && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to,
                            AppHelper.nameOfActivity(this, activityIndex));
                }
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position and player state first, so that refreshPlaylistView
                // can restore them after the expanded playlist arrives.
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat entries count as handled only when a playlist exists; with no playlist
            // they go to the superclass.
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Audio258278.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        handled = handled ||	super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Runs on every pause so the list position and player state are stored before the activity can
     * be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
		savePlayerState();
        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unlisted
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (null != modeItem) {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if (null != modeSubmenu) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = modeSubmenu.findItem(id);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (null != modeItem) {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if (null != modeSubmenu) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = modeSubmenu.findItem(id);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The item id is the playlist position and the group id picks the action. An item id of -1 and
     * unknown groups go to the superclass. Sound entries check write-settings permission first and
     * storage permission second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSave(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSave(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSave(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: { // share
                    // Shares the selected track's label, falling back to the activity's name; a
                    // missing item or playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (null != playlist) {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (null != selectedTrack) {
                                String trackLabel = buildTrackLabel(selectedTrack);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to,
                                            AppHelper.nameOfActivity(this, activityIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(Audio258278.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio258278.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != sendIntent) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        if (null != contextItem) {
                            contextItem.type.isStream();
                            // Setting the pending item before showDialog(3) matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        // Downloads only downloadable, non-stream items, directly through a bound
                        // cache service or through a DOWNLOAD intent with AUTOPLAY when none is
                        // bound. With autoplay the finished download arrives at
                        // AudioCacheServiceReceiver, which plays the track.
                        if (null != contextItem && contextItem.isDownloadable() && !contextItem.type.isStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(contextItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.bazziminenewsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        if (null != contextItem && contextItem.isDownloadable() && !contextItem.type.isStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(contextItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.bazziminenewsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    if (null != playlist && null != audioCacheService) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        if (null != contextItem) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = contextItem.uri;
                            if (null != cacheService.cache && null != uri && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getStatus(uri);
                                // Only an item in the DOWNLOADING state gets a cancel request sent
                                // to FileDownloader.
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.soldetro.bazziminenewsongs.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14: { // play
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // play from start
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    if (null != audioService && null != playlist) {
                        boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop apply only when the selected row is the current track of
                        // the playlist the service is playing.
                        boolean isItemPlaying = isListPlaying && playlist.isCurrentTrack(itemId);
                        if (isItemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (null != audioService && null != playlist) {
                        boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isItemPlaying = isListPlaying && playlist.isCurrentTrack(itemId);
                        if (isItemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 18: { // stop and reset progress
                    if (null != audioService && null != playlist) {
                        boolean changed;
                        boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isItemPlaying = isListPlaying && playlist.isCurrentTrack(itemId);
                        // The current track is also sought to 0. Any track's stored progress is
                        // reset when the cache service is bound, and the list is redrawn when
                        // something changed.
                        if (isItemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
                            }
                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        if (null != contextItem) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (null != audioCacheService) {
                                audioCacheService.deleteFile(contextItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.bazziminenewsongs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", contextItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
		return handled;
	}

	/**
	 * Request codes 1 to 3 match pendingPermissionCode values, and the track index comes from
	 * pendingPermissionExtra. Denial or an empty result array, as when the request is interrupted,
	 * does nothing, and the pending values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(
			final int requestId,
			String[] permissions,
			int[] grantResults) {

		switch (requestId) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestId, permissions, grantResults);
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingPermissionExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react here. An EXPANDED status expands again, and SAVED
		// reloads with an age limit of one day.
		if (playlistExpandable) {
			// Ads are refreshed only in the expandable case; any other status leaves the playlist
			// as it is.
			AdHelper.refresh();
			PlaylistStatus status = Audio258278_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Reads the player type, binds both services unless already bound or binding, registers each
     * of the four receivers once (guarded by its null field), and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with auto-create creates the audio service if needed; its connection
            // callback then finishes the setup.
            Intent intent = new Intent("com.soldetro.bazziminenewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soldetro.bazziminenewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Set at once, as serviceBinding is, so onStop unbinds a bind still pending.
            cacheServiceBound = true;
            bindService(new Intent("com.soldetro.bazziminenewsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Registered after the bind calls, the receivers only start getting broadcasts from
            // here until onStop unregisters them.
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.soldetro.bazziminenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldetro.bazziminenewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldetro.bazziminenewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldetro.bazziminenewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldetro.bazziminenewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (null == audioCacheServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and drops the cached title view
     * and seek bar so that the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

		if (playlistExpandable && !Audio258278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // serviceBinding is included so that a bind still pending is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }

		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (null != audioCacheServiceReceiver) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;

        // Clearing the seek bar also ends the progress updater chain on its next run.
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged; titleTextColor goes to
     * applyToolbarColor, where -1 means the theme colour.
     */
    @Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (null != musicControls) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(titleTextColor);
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (null != pendingTrackInfoItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * For id 2, each section (artist, album, year, status, description) shows its heading,
     * separator and text when its string is non-empty and hides all three otherwise, while the
     * title falls back to track_has_no_title. For id 3 it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (2 == id) { // track info
            if (showingTrackInfo && null != trackInfoView) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (null != tv) {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so that it runs after the dialog has been laid
                            // out with its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track info
            final AudioItem trackItem = pendingTrackInfoItem;
            if (null != trackItem) {
                // A stream is queried unless it is the last one that returned nothing, in which
                // case the info is shown at once with StreamMetadata.none().
                if (trackItem.type.isStream()) { // if streaming asset
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.none());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    TrackInfoTask.Listener localListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(localListener);
                        metadataTask = assetInfoTask;
                        try {
                            String assetName = trackItem.uri;
                            // The asset path is the folder plus "/" plus the item's URI, or the
                            // URI alone when the folder is null or empty.
                            String assetFolder = playlist.folder;
                            if (assetFolder == null || "".equals(assetFolder)) {
                                assetFolder = assetName;
                            } else {
                                assetFolder += "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFolder)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(localListener);
                        metadataTask = localInfoTask;
                        localInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once the current call returns.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state on the calling thread, then on the main thread replaces the progress
     * dialog with the info dialog. With metadata, the title becomes the item's title, two line
     * separators and the stream title, for example "Radio X", a blank line, then "Song", and the
     * status block lists online state, listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String itemTitle, shoutcastInfo;
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    if (null != metadata && metadata != StreamMetadata.none()) {
						if (metadata.getStreamTitle().length() > 0) {
							itemTitle = trackItem.title + lineSep + lineSep + metadata.getStreamTitle();
						} else {
							itemTitle = trackItem.title;
						}
						// A status of 0 reads as offline and any other value as online.
						shoutcastInfo = "" + (metadata.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineSep +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						itemTitle = trackItem.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = itemTitle;
					// Album, artist and year are blanked, so onPrepareDialog hides their rows.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio258278.this.showDialog(2);
					// A stream whose status page gave no details is not asked again.
					if (trackItem.type.isStream() && (null == metadata || metadata == StreamMetadata.none()) && isNewBadHtml(trackItem.uri)) {
						lastBadHtml = trackItem.uri;
					}
				}
			});
		}
    }
}
