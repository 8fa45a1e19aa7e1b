/*
 * Shows a four-column grid whose adapter positions run in order: eight built-in tool tiles,
 * extraCount further tiles, the user's saved shortcuts, then one trailing add tile. A tap on a
 * built-in tile first checks the connection mode and state, then either hands the launch to the
 * host's input controller through one of the callback listeners or starts the tool's activity
 * directly. A tap on a shortcut sends its path over the active connection on a new thread. A long
 * press opens ShortcutEditorDialog, which edits this fragment's shortcuts list, saves it, and
 * notifies the adapter at the shifted position. Shortcuts are reloaded on every resume.
 */
package app.blackboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.core.ui.camera.CameraActivity;
import com.zenrimex.core.ui.datacable.DataCableActivity;
import com.zenrimex.core.ui.mycomputer.MyComputerActivity;
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import com.zenrimex.ui.MToolbar;
import com.zenrimex.utilitytools.FTPServerService;
import com.zenrimex.utilitytools.MicrophoneActivity;
import com.zenrimex.utilitytools.MultiProjectorActivity;
import com.zenrimex.utilitytools.ScreenProjectorService;
import com.zenrimex.utilitytools.TaskManagerActivity;
import com.zenrimex.utilitytools.VideoProjectorService;

import app.connection.Connection;
import app.connection.UdpConnection;
import app.connection2.DrawableRes;
import app.connection2.InputController;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import base.BaseDialogFragment;
import app.joystick.LayoutStore;
import app.layout.LayoutBuilder;
import main.MainActivity;
import app.crypto.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UtilityToolsFragment extends Fragment {
  public static final class UtilityToolsFragmentFactory {
    private UtilityToolsFragmentFactory() {}

    /**
     * Looks up the fragment tagged utility_fragment in the given fragment's parent manager and
     * returns null when it is absent or of another type. The dialog depends on this lookup, so the
     * grid fragment must be added under that tag in the same manager the dialog is shown from.
     */
    public final UtilityToolsFragment findIn(Fragment fragment) {
      Fragment found = fragment.getParentFragmentManager().findFragmentByTag("utility_fragment");
      return found instanceof UtilityToolsFragment ? (UtilityToolsFragment) found : null;
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public final UtilityToolsFragment newInstance() {
      UtilityToolsFragment fragment = new UtilityToolsFragment();
      fragment.setArguments(new Bundle());
      return fragment;
    }
  }

  /**
   * Dialog that renames, re-thumbnails or deletes one shortcut. It identifies the shortcut by its
   * index in the fragment's shortcuts list, not by its adapter position.
   */
  public static final class ShortcutEditorDialog extends BaseDialogFragment {
    public static final ShortcutEditorDialogFactory Factory = new ShortcutEditorDialogFactory();

    /**
     * Index into the shortcuts list, read from the position argument in onCreate; it is -1 when
     * there were no arguments.
     */
    private int position;

    /**
     * Image picked during this dialog session; it stays null unless the user picks one, and only
     * then does save write a new thumbnail file.
     */
    private Bitmap thumbnail;

    /**
     * Opens the system content picker for any image type; the result comes back to
     * onActivityResult with request code 2.
     */
    private static void pickImage(ShortcutEditorDialog dialog, View view) {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction("android.intent.action.GET_CONTENT");
      dialog.startActivityForResult(intent, 2);
    }

    /**
     * Reads the edited name and any newly picked thumbnail, saves the whole list, then refreshes
     * the changed tile. It returns silently if the dialog has lost its context or the fragment has
     * no list.
     */
    private static void saveShortcut(ShortcutEditorDialog dialog, UtilityToolsFragment utilityToolsFragment, View dialogView, View clicked) {
      Context context = dialog.getContext();
      if (context == null) {
        return;
      }
      List<Shortcut> shortcutList = utilityToolsFragment.getShortcuts();
      if (shortcutList == null) {
        return;
      }
      // The position is a valid index here, because onCreateView only wires this handler after
      // checking the range.
      Shortcut shortcut = shortcutList.get(dialog.getPosition());
      View nameView = dialogView.findViewById(ViewIds.name);
      EditText nameEdit;
      if (nameView instanceof EditText) {
        nameEdit = (EditText) nameView;
      } else {
        nameEdit = null;
      }
      shortcut.setName(String.valueOf(nameEdit != null ? nameEdit.getText() : null));
      File shortcutsDir = context.getExternalFilesDir("shortcuts");
      // The thumbnail file name joins the current time in milliseconds with a number from 0 to
      // 999, for example <millis>_417.png, so two saves collide only if both parts match.
      String random = String.valueOf((int) (Math.random() * 1000));
      String thumbName = System.currentTimeMillis() + "_" + random + ".png";
      Bitmap thumbnail = dialog.getThumbnail();
      // Without a newly picked image, the shortcut keeps its previous thumbnail path.
      if (thumbnail != null) {
        String absolutePath = LayoutStore.INSTANCE.saveBitmap(shortcutsDir, thumbName, thumbnail).getAbsolutePath();
        shortcut.setThumbnailPath(absolutePath);
      }
      // The whole list is persisted, not just the edited entry.
      Shortcut.ShortcutStorage.save(context, shortcutList);
      UtilityToolsFragment fragment = UtilityToolsFragment.Factory.findIn(dialog);
      if (fragment == null) {
        return;
      }
      RecyclerView.Adapter adapter = fragment.getAdapter();
      if (adapter != null) {
        // The adapter position is the list index shifted past the built-in and extra tiles: index
        // 2, with 8 built-ins and no extras, refreshes position 10.
        adapter.notifyItemChanged(UtilityToolsFragment.getBuiltInCount() + UtilityToolsFragment.getExtraCount() + dialog.getPosition());
      }
      dialog.dismiss();
    }

    /**
     * Asks for confirmation; only OK goes on to deleteShortcut, and cancel closes the prompt with
     * no change.
     */
    private static void confirmDelete(ShortcutEditorDialog dialog, Shortcut shortcut, List<Shortcut> shortcutList, View view) {
      Context context = dialog.getContext();
      if (context == null) {
        return;
      }
      new AlertDialog.Builder(context)
        .setTitle(StringIds.delete_shortcut)
        .setMessage(StringIds.delete_shortcut_confirm)
        .setNegativeButton(StringIds.cancel, (dialogInterface, which) -> { })
        .setPositiveButton(StringIds.ok, (dialogInterface, which) -> deleteShortcut(dialog, shortcut, shortcutList, dialogInterface, which))
        .show();
    }

    /**
     * Deletes the thumbnail file if one is recorded, removes the entry at the dialog's index,
     * persists the list, and reports the tile as removed so that later tiles shift back by one.
     */
    private static void deleteShortcut(ShortcutEditorDialog dialog, Shortcut shortcut, List<Shortcut> shortcutList, DialogInterface dialogInterface, int which) {
      UtilityToolsFragment fragment = UtilityToolsFragment.Factory.findIn(dialog);
      if (fragment == null) {
        return;
      }
      // The removal works on the fragment's current list, fetched again here.
      shortcutList = fragment.getShortcuts();
      if (shortcutList == null) {
        return;
      }
      // An empty path means the shortcut shows the default shortcut icon and has no image file of
      // its own.
      if (!"".equals(shortcut.getThumbnailPath())) {
        File file = new File(shortcut.getThumbnailPath());
        if (file.exists()) {
          file.delete();
        }
      }
      // The entry is removed before save and notify, so the saved list and the adapter's count,
      // which reads this same list, agree when notifyItemRemoved runs.
      shortcutList.remove(dialog.getPosition());
      Context context = dialog.getContext();
      if (context != null) {
        Shortcut.ShortcutStorage.save(context, shortcutList);
      }
      RecyclerView.Adapter adapter = fragment.getAdapter();
      if (adapter != null) {
        adapter.notifyItemRemoved(UtilityToolsFragment.getBuiltInCount() + UtilityToolsFragment.getExtraCount() + dialog.getPosition());
      }
      dialog.dismiss();
    }

    private static void dismissEditor(ShortcutEditorDialog dialog, View view) {
      dialog.dismiss();
    }

    public final void setThumbnail(Bitmap thumbnail) {
      this.thumbnail = thumbnail;
    }

    @Override
    public void onViewCreated(View dialogView, Bundle savedInstanceState) {
      super.onViewCreated(dialogView, savedInstanceState);
      ShortcutEditorDialog dialog = this;
      ((ImageView) dialogView.findViewById(ViewIds.icon)).setOnClickListener(view -> pickImage(dialog, view));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 2 is the request code from pickImage.
      if (resultCode == Activity.RESULT_OK && requestCode == 2) {
        Context context = getContext();
        if (context == null) {
          return;
        }
        if (data != null) {
          Uri uri = data.getData();
          if (uri != null) {
            // LayoutBuilder decodes the chosen image and passes it to the listener, which keeps it
            // for save and shows it in the dialog.
            LayoutBuilder.Companion.loadIcon(context, uri, new LayoutBuilder.OnIconLoadedListener() {
              @Override
              public void onIconLoaded(Bitmap bitmap) {
                ShortcutEditorDialog.this.setThumbnail(bitmap);
                // The view may be gone by the time the icon arrives, so the preview update is
                // skipped in that case.
                View view = ShortcutEditorDialog.this.getView();
                if (view != null) {
                  ImageView img = (ImageView) view.findViewById(ViewIds.icon);
                  if (img != null) {
                    img.setImageBitmap(bitmap);
                  }
                }
              }
            });
          }
        }
      }
    }

    public final Bitmap getThumbnail() {
      return this.thumbnail;
    }

    public final int getPosition() {
      return this.position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Missing arguments give -1, which onCreateView treats as out of range.
      Bundle args = getArguments();
      this.position = args == null ? -1 : args.getInt("position");
    }

    /**
     * Prefills the icon and name from the shortcut at position and wires the three buttons. If the
     * fragment, the list or a valid index is missing, the layout comes back with no handlers
     * attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(LayoutIds.dialog_shortcut_editor, container, false);
      UtilityToolsFragment utilityToolsFragment = UtilityToolsFragment.Factory.findIn(this);
      if (utilityToolsFragment == null) {
        return view;
      }
      List<Shortcut> shortcutList = utilityToolsFragment.getShortcuts();
      if (shortcutList == null) {
        return view;
      }
      if (position >= 0 && position < shortcutList.size()) {
        Shortcut shortcut = shortcutList.get(position);
        String thumbnailPath = shortcut.getThumbnailPath();
        // An empty path, or a file that fails to decode, leaves the layout's default icon in
        // place.
        if (thumbnailPath.length() > 0) {
          Bitmap bmp = BitmapFactory.decodeFile(thumbnailPath);
          if (bmp != null) {
            View iconView = view.findViewById(ViewIds.icon);
            ImageView icon;
            if (iconView instanceof ImageView) {
              icon = (ImageView) iconView;
            } else {
              icon = null;
            }
            if (icon != null) {
              icon.setImageBitmap(bmp);
            }
          }
        }

        String name = shortcut.getName();
        View nameView = view.findViewById(ViewIds.name);
        EditText nameEdit;
        if (nameView instanceof EditText) {
          nameEdit = (EditText) nameView;
        } else {
          nameEdit = null;
        }
        if (nameEdit != null) {
          nameEdit.setText(name);
        }

        view.findViewById(ViewIds.save).requestFocus();
        ShortcutEditorDialog dialog = this;
        view.findViewById(ViewIds.save).setOnClickListener(clicked -> saveShortcut(dialog, utilityToolsFragment, view, clicked));
        // The delete handler captures this shortcut so it can find and remove its thumbnail file.
        view.findViewById(ViewIds.delete).setOnClickListener(clicked -> confirmDelete(dialog, shortcut, shortcutList, clicked));
        view.findViewById(ViewIds.cancel).setOnClickListener(clicked -> dismissEditor(dialog, clicked));
      }
      return view;
    }

    public static final class ShortcutEditorDialogFactory {
      private ShortcutEditorDialogFactory() {}

      /**
       * Builds the dialog with the shortcut index as its position argument. Style 0 is
       * DialogFragment.STYLE_NORMAL, combined with the app's dialog theme.
       */
      public final ShortcutEditorDialog create(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        ShortcutEditorDialog dialog = new ShortcutEditorDialog();
        dialog.setArguments(args);
        dialog.setStyle(0, StyleRes.dialog_theme);
        return dialog;
      }
    }
  }

  /**
   * Fragment that onCreate places into the host toolbar; it only inflates the toolbar layout.
   */
  public static final class PlaceholderFragment extends Fragment {
    public static final PlaceholderFragmentFactory Factory = new PlaceholderFragmentFactory();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(LayoutIds.fragment_utility_toolbar, container, false);
    }

    public static final class PlaceholderFragmentFactory {
      private PlaceholderFragmentFactory() {}

      public final PlaceholderFragment create() {
        Bundle args = new Bundle();
        PlaceholderFragment fragment = new PlaceholderFragment();
        fragment.setArguments(args);
        return fragment;
      }
    }
  }

  /**
   * Number of tiles between the built-in tools and the shortcuts; it defaults to 0. These tiles
   * bind with no icon and an empty title and have no click action of their own.
   */
  private static int extraCount;

  public static final UtilityToolsFragmentFactory Factory = new UtilityToolsFragmentFactory();

  /**
   * Matches cases 0 to 7 in onBindViewHolder and onClick; every shortcut-index calculation
   * subtracts this count and extraCount first.
   */
  private static int builtInCount = 8;

  private RecyclerView recyclerView;

  private ShortcutAdapter adapter;

  /**
   * Shared with ShortcutEditorDialog and replaced wholesale on each resume load; the adapter reads
   * its size for the item count.
   */
  private List<Shortcut> shortcuts = new ArrayList<>();

  public static int getExtraCount() {
    return extraCount;
  }

  public static int getBuiltInCount() {
    return builtInCount;
  }

  /**
   * Static entry point that lets FtpServerCallback and the adapter reach the private,
   * permission-checked launcher.
   */
  public static void launchMultiProjectorFor(UtilityToolsFragment fragment, Activity activity) {
    fragment.launchMultiProjector(activity);
  }

  /**
   * Places the placeholder toolbar fragment into the host's MToolbar under the tag ut_toolbar_fg;
   * this is skipped when there is no activity or no toolbar.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();
    MToolbar toolbar;
    if (activity == null) {
      toolbar = null;
    } else {
      toolbar = (MToolbar) activity.findViewById(ViewIds.toolbar);
    }
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity != null && toolbar != null) {
      toolbar.attachFragment(fragmentActivity, PlaceholderFragment.Factory.create(), "ut_toolbar_fg");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Sets up the grid, its section headers and the adapter. Without a context it returns the bare
    // layout, and no adapter is created.
    View root = inflater.inflate(LayoutIds.fragment_utility_tools, container, false);
    Context context = getContext();
    if (context == null) {
      return root;
    }
    RecyclerView list = (RecyclerView) root.findViewById(ViewIds.recycler_view);
    this.recyclerView = list;
    if (list != null) {
      list.setLayoutManager(new GridLayoutManager(context, 4));
    }
    RecyclerView current = this.recyclerView;
    if (current != null) {
      // Built-in tools form the first section, user shortcuts the second
      current.addItemDecoration(new StickyHeaderDecoration(context, new StickyHeaderDecoration.StickyHeaderCallback() {
        @Override
        public String getSectionTitle(int position) {
          Resources resources;
          int titleId;
          // With 8 built-ins and no extras, positions 0 to 7 take the utility tools title and
          // position 8 onward the shortcuts title, the add tile included.
          if (position < getBuiltInCount() + getExtraCount()) {
            resources = UtilityToolsFragment.this.getResources();
            titleId = StringIds.utility_tools;
          } else {
            resources = UtilityToolsFragment.this.getResources();
            titleId = StringIds.shortcuts;
          }
          return resources.getString(titleId);
        }

        @Override
        public int getSectionId(int position) {
          return position < getBuiltInCount() + getExtraCount() ? 0 : 1;
        }

        @Override
        public int getSectionPosition(int position) {
          // Gives the position within its section: position 10 becomes 2 in the shortcuts section,
          // and built-in positions come back unchanged.
          return position >= getBuiltInCount() + getExtraCount() ? position - getBuiltInCount() - getExtraCount() : position;
        }
      }));
    }
    // The field is assigned before the adapter is attached, so getAdapter works for the dialog and
    // the load callback.
    ShortcutAdapter shortcutAdapter = adapter = new ShortcutAdapter();
    RecyclerView target = this.recyclerView;
    if (target != null) {
      target.setAdapter(shortcutAdapter);
    }
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    Context context = getContext();
    if (context == null) {
      return;
    }
    // Reloads the shortcuts on each resume, so the grid matches the saved list whenever the screen
    // returns.
    new Shortcut.ShortcutLoadTask(context, new Shortcut.ShortcutLoadCallback() {
      @Override
      public void onShortcutsLoaded(List<Shortcut> shortcutList) {
        List<Shortcut> current = UtilityToolsFragment.this.getShortcuts();
        int oldCount;
        if (current == null) {
          oldCount = 0;
        } else {
          oldCount = current.size();
        }
        int newCount = shortcutList.size();
        UtilityToolsFragment.this.setShortcuts(shortcutList);
        // Only growth is announced, as an insertion just after the old last shortcut: going from 2
        // to 5 shortcuts inserts 3 items at position 8 + extras + 2. Other changes are not
        // signalled here.
        if (newCount > oldCount) {
          RecyclerView.Adapter adapter = UtilityToolsFragment.this.getAdapter();
          if (adapter != null) {
            adapter.notifyItemRangeInserted(getBuiltInCount() + getExtraCount() + oldCount, newCount - oldCount);
          }
        }
      }
    }).execute(new Void[0]);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 0 is the storage read request from checkStoragePermission. On grant the
    // multi-projector launch is retried; on denial a snackbar is shown.
    if (requestCode == 0) {
      // An empty result means the request was cancelled, and it is
      // handled as a denial.
      if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          launchMultiProjector(activity);
        }
      } else {
        FragmentActivity activity = getActivity();
        MainActivity mainActivity;
        if (activity instanceof MainActivity) {
          mainActivity = (MainActivity) activity;
        } else {
          mainActivity = null;
        }
        if (mainActivity != null) {
          mainActivity.showSnackbar(StringIds.storage_permission_denied, 0);
        }
      }
    }
  }

  /**
   * Returns true only when read access is already granted. Otherwise it starts the request, after
   * a rationale dialog when the system asks for one, and returns false; the launch then resumes in
   * onRequestPermissionsResult.
   */
  private boolean checkStoragePermission(Activity activity) {
    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
        UtilityToolsFragment fragment = this;
        new AlertDialog.Builder(activity)
          .setTitle(StringIds.permission_required)
          .setMessage(StringIds.storage_permission_rationale)
          .setPositiveButton(StringIds.ok, (dialog, which) -> onRationaleConfirmed(fragment, dialog, which))
          .create()
          .show();
        return false;
      }
      requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
      return false;
    }
    return true;
  }

  /**
   * Runs from the rationale dialog's OK button and uses the same request code, 0.
   */
  private static void onRationaleConfirmed(UtilityToolsFragment fragment, DialogInterface dialog, int which) {
    fragment.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
  }

  /**
   * Starts MultiProjectorActivity only after the permission check passes; a missing activity is
   * logged rather than passed on as an exception.
   */
  private void launchMultiProjector(Activity activity) {
    if (checkStoragePermission(activity)) {
      Intent intent = new Intent(activity, MultiProjectorActivity.class);
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  public final List<Shortcut> getShortcuts() {
    return this.shortcuts;
  }

  public final RecyclerView getRecyclerView() {
    return this.recyclerView;
  }

  public final ShortcutAdapter getAdapter() {
    return this.adapter;
  }

  public final void setShortcuts(List<Shortcut> shortcuts) {
    this.shortcuts = shortcuts;
  }

  /**
   * Binds every tile and handles its taps. As an inner class it reads the fragment's shortcuts and
   * recycler view directly, and one instance listens to all item views, telling them apart by
   * adapter position.
   */
  public final class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ItemViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    // Packet: command byte 36, payload length at offset 1, payload from offset 5
    private void sendShortcut(UtilityToolsFragment fragment, int position) {
      try {
        List<Shortcut> shortcutList = fragment.getShortcuts();
        if (shortcutList == null) {
          return;
        }
        // The shortcut index is the adapter position minus the built-in and extra tiles.
        byte[] payload = AndroidUtils.getUTF16LEBytes(shortcutList.get(position - getBuiltInCount() - getExtraCount()).getPath());
        // Example: the path abc gives 6 payload bytes, so the packet is 11 bytes, with bytes 1 to
        // 4 holding the length 6.
        byte[] packet = new byte[payload.length + 5];
        packet[0] = 36;
        AndroidUtils.writeIntBE(payload.length, packet, 1);
        System.arraycopy(payload, 0, packet, 5, payload.length);
        // With no active connection, the packet is not sent.
        Connection activeConnection = ConnectionMaintainService.Companion.getActiveConnection();
        if (activeConnection != null) {
          activeConnection.write(packet);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
      switch (position) {
        case 0:
          holder.getIcon().setImageResource(DrawableRes.ic_screen_receiver);
          holder.getTitle().setText(StringIds.screen_receiver);
          break;
        case 1:
          holder.getIcon().setImageResource(DrawableRes.ic_multi_projector);
          holder.getTitle().setText(StringIds.multi_projector);
          break;
        case 2:
          holder.getIcon().setImageResource(DrawableRes.ic_data_cable);
          holder.getTitle().setText(StringIds.data_cable);
          break;
        case 3:
          holder.getIcon().setImageResource(DrawableRes.ic_my_computer);
          holder.getTitle().setText(StringIds.my_computer);
          break;
        case 4:
          holder.getIcon().setImageResource(DrawableRes.ic_task_manager);
          holder.getTitle().setText(StringIds.task_manager);
          break;
        case 5:
          holder.getIcon().setImageResource(DrawableRes.ic_paint_board);
          holder.getTitle().setText(StringIds.paint_board);
          break;
        case 6:
          holder.getIcon().setImageResource(DrawableRes.ic_microphone);
          holder.getTitle().setText(StringIds.microphone);
          break;
        case 7:
          holder.getIcon().setImageResource(DrawableRes.ic_camera);
          holder.getTitle().setText(StringIds.camera);
          break;
        default:
          break;
      }

      // Every non-built-in tile is given an empty title unless it shows a shortcut, because
      // holders are reused and may still hold an earlier tile's text.
      if (position >= getBuiltInCount()) {
        if (position < getBuiltInCount() + getExtraCount()) {
          holder.getIcon().setImageDrawable(null);
        } else {
          List<Shortcut> shortcutList = UtilityToolsFragment.this.getShortcuts();
          if (shortcutList == null) {
            return;
          }
          int shortcutIndex = position - getBuiltInCount() - getExtraCount();
          // A shortcutIndex equal to the list size is the trailing add tile that getItemCount
          // counts.
          if (shortcutIndex != shortcutList.size()) {
            Shortcut shortcut = shortcutList.get(shortcutIndex);
            Bitmap bitmap;
            // Falls back to the generic shortcut icon when there is no path or the file cannot be
            // decoded.
            if (shortcut.getThumbnailPath().length() != 0 && (bitmap = BitmapFactory.decodeFile(shortcut.getThumbnailPath())) != null) {
              holder.getIcon().setImageBitmap(bitmap);
            } else {
              holder.getIcon().setImageResource(DrawableRes.ic_shortcut);
            }
            holder.getTitle().setText(shortcut.getName());
            // Returns early so the shortcut's name just set is not cleared below.
            return;
          }
          // The tile after the last shortcut
          holder.getIcon().setImageResource(DrawableRes.ic_add);
        }
        holder.getTitle().setText("");
      }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The adapter itself is the click and long-click listener for every tile.
      View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_utility_tool, parent, false);
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
      return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
      // Example: 8 built-ins, no extras and 3 shortcuts give 12 items, the last one being the add
      // tile.
      int builtIn = getBuiltInCount() + getExtraCount();
      List<Shortcut> shortcutList = UtilityToolsFragment.this.getShortcuts();
      return builtIn + (shortcutList == null ? 0 : shortcutList.size()) + 1;
    }

    @Override
    public void onClick(View v) {
      RecyclerView list = UtilityToolsFragment.this.getRecyclerView();
      Integer adapterPosition;
      if (list == null) {
        adapterPosition = null;
      } else {
        // getChildAdapterPosition can return RecyclerView.NO_POSITION, which is -1; that value
        // matches no switch case and is below the shortcut section, so only the mode gates can
        // react to it.
        adapterPosition = list.getChildAdapterPosition(v);
      }
      if (adapterPosition == null) {
        return;
      }
      int position = adapterPosition;
      UtilityToolsFragment fragment = UtilityToolsFragment.this;
      FragmentActivity activity = fragment.getActivity();
      ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;

      // In RTC mode without a connected local link, only the screen receiver tile (0) and the
      // camera tile (7) go on; every other tile, shortcuts included, shows a snackbar instead.
      if (service.getConnectionMode().getValue() == ConnectionType.RTC) {
        UdpConnection rtcConnection = service.getLocalConnection();
        boolean connected = rtcConnection != null && rtcConnection.isConnected();
        if (!connected && position != 0 && position != 7) {
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).showSnackbar(StringIds.rtc_unsupported, 0);
          }
          return;
        }
      }

      // In Bluetooth mode only tile 3 is allowed; any other tile, shortcuts included, shows a
      // snackbar and stops.
      if (service.getConnectionMode().getValue() == ConnectionType.BLUETOOTH && position != 3) {
        if (activity instanceof MainActivity) {
          ((MainActivity) activity).showSnackbar(StringIds.bluetooth_unsupported, 0);
        }
        return;
      }

      switch (position) {
        // Screen receiver: it needs an active connection, otherwise the host shakes its view, and
        // it is refused while video or screen projection is running.
        case 0: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          if (!VideoProjectorService.Companion.isRunning() && !ScreenProjectorService.Companion.isRunning()) {
            FragmentActivity current = fragment.getActivity();
            if (!(current instanceof MainActivity)) {
              break;
            }
            MainActivity mainActivity = (MainActivity) current;
            InputController inputController = mainActivity.getAdController();
            // When the host has an input controller, the launch is handed to
            // ScreenReceiverCallback; otherwise the activity starts directly.
            if (inputController != null) {
              inputController.attachListener(mainActivity, new ScreenReceiverCallback(fragment));
              break;
            }
            Intent intent = new Intent(fragment.getActivity(), ScreenReceiverActivity.class);
            try {
              fragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
            }
            break;
          }
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).showSnackbar(StringIds.projection_in_progress, 0);
          }
          break;
        }
        // Tile 1 is refused while FTPServerService runs. It needs no connection: it goes through
        // the controller only when both a controller and an active connection exist, and otherwise
        // straight to the permission-checked launch.
        case 1: {
          if (FTPServerService.Companion.isRunning()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).showSnackbar(StringIds.service_already_running, 0);
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null && service.isConnectionActive()) {
            inputController.attachListener(mainActivity, new FtpServerCallback(fragment, mainActivity));
            break;
          }
          launchMultiProjectorFor(fragment, mainActivity);
          break;
        }
        // Tile 2 is refused while VideoProjectorService runs and, like tile 1, only goes through
        // the controller when there is a connection.
        case 2: {
          if (VideoProjectorService.Companion.isRunning()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).showSnackbar(StringIds.service_already_running, 0);
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null && service.isConnectionActive()) {
            inputController.attachListener(mainActivity, new DataCableCallback(fragment));
            break;
          }
          Intent intent = new Intent(fragment.getActivity(), DataCableActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          break;
        }
        // Tiles 3, 4, 6 and 7 share one pattern: require an active connection, then hand the
        // launch to the controller with the matching callback, or start the activity directly when
        // there is no controller.
        case 3: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null) {
            inputController.attachListener(mainActivity, new MyComputerCallback(fragment));
            break;
          }
          Intent intent = new Intent(fragment.getActivity(), MyComputerActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          break;
        }
        case 4: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null) {
            inputController.attachListener(mainActivity, new TaskManagerCallback(fragment));
            break;
          }
          Intent intent = new Intent(fragment.getActivity(), TaskManagerActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          break;
        }
        // Tile 5 opens the screen receiver activity with the launchPaintBoard extra, under the
        // same connection and projection checks as tile 0.
        case 5: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          if (!VideoProjectorService.Companion.isRunning() && !ScreenProjectorService.Companion.isRunning()) {
            FragmentActivity current = fragment.getActivity();
            if (!(current instanceof MainActivity)) {
              break;
            }
            MainActivity mainActivity = (MainActivity) current;
            InputController inputController = mainActivity.getAdController();
            if (inputController != null) {
              inputController.attachListener(mainActivity, new PaintBoardCallback(fragment));
              break;
            }
            Intent intent = new Intent(fragment.getActivity(), ScreenReceiverActivity.class);
            intent.putExtra("launchPaintBoard", true);
            try {
              fragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
            }
            break;
          }
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).showSnackbar(StringIds.projection_in_progress, 0);
          }
          break;
        }
        case 6: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null) {
            inputController.attachListener(mainActivity, new MicrophoneCallback(fragment));
            break;
          }
          Intent intent = new Intent(fragment.getActivity(), MicrophoneActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          break;
        }
        case 7: {
          if (!service.isConnectionActive()) {
            if (activity instanceof MainActivity) {
              ((MainActivity) activity).shakeView();
            }
            break;
          }
          FragmentActivity current = fragment.getActivity();
          if (!(current instanceof MainActivity)) {
            break;
          }
          MainActivity mainActivity = (MainActivity) current;
          InputController inputController = mainActivity.getAdController();
          if (inputController != null) {
            inputController.attachListener(mainActivity, new CameraCallback(fragment));
            break;
          }
          Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          break;
        }
        default:
          break;
      }

      int shortcutsSize = 0;
      List<Shortcut> shortcutList = fragment.getShortcuts();
      if (shortcutList != null) {
        shortcutsSize = shortcutList.size();
      }
      // Shortcut section: the last position, the shortcut count past the built-in and extra tiles,
      // is the add tile and opens My Computer; any other shortcut tile sends its path. With 3
      // shortcuts, position 11 opens My Computer and position 9 sends shortcut 1.
      if (position >= getBuiltInCount() + getExtraCount()) {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).shakeView();
          }
        } else if (position == shortcutsSize + getBuiltInCount() + getExtraCount()) {
          Intent intent = new Intent(fragment.getActivity(), MyComputerActivity.class);
          try {
            fragment.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        } else {
          // The send runs on a new thread so that the connection write stays off the UI thread.
          new Thread(() -> sendShortcut(fragment, position)).start();
        }
      }
    }

    @Override
    public boolean onLongClick(View v) {
      RecyclerView list = UtilityToolsFragment.this.getRecyclerView();
      Integer adapterPosition;
      if (list == null) {
        adapterPosition = null;
      } else {
        adapterPosition = list.getChildAdapterPosition(v);
      }
      if (adapterPosition == null) {
        return false;
      }
      int position = adapterPosition;
      List<Shortcut> shortcutList = UtilityToolsFragment.this.getShortcuts();
      if (shortcutList == null) {
        return false;
      }
      int shortcutsSize = shortcutList.size();
      if (position >= getBuiltInCount() + getExtraCount()
        && position < getBuiltInCount() + getExtraCount() + shortcutsSize) {
        ShortcutEditorDialog.Factory
          .create(position - getBuiltInCount() - getExtraCount())
          .show(UtilityToolsFragment.this.getParentFragmentManager(), "shortcut_editor_dlg");
      }
      return true;
    }

    /**
     * Holds the icon and title views of one tile, looked up once when the holder is created.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {
      private ImageView icon;

      private TextView title;

      public ItemViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(ViewIds.icon);
        title = (TextView) itemView.findViewById(ViewIds.title);
      }

      public final ImageView getIcon() {
        return this.icon;
      }

      public final TextView getTitle() {
        return this.title;
      }
    }
  }
}
