/*
 * Opens web pages as modal fragments stacked over the activity's current layout, or hands them to
 * an external viewer when their host falls outside the two allowed domain suffixes.
 * callModalFragment checks the host first. It then stores the title, URL and back-button
 * visibility on the activity's own intent, adds a ModalWebFragment to the back stack under the
 * given tag, and registers a one-shot back-stack listener. When the back stack empties, that
 * listener lets the remaining web fragments refresh their search history and tracking, then
 * removes itself.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import quaretia.constants.Constants;

/**
 * Calling modal activity
 */
public abstract class CallingModalActivity extends FragmentActivity {

    public final void callModalFragment(final String url, final String title, final boolean backBtnVisible, final String tag) {
        // Delegates with a null item ID, so the fragment gets no arguments bundle.
        callModalFragment(url, title, backBtnVisible, tag, null);
    }

    public final void callModalFragment(final String url, final String title, final boolean backBtnVisible, final String tag, final String item_id) {
        // 外部ドメインの場合は標準ブラウザで開く
        if (!isInternalHost(url)) {
            // A URL whose host fails the suffix check, including one with no host at all, leaves
            // the app here, and no fragment or listener is added.
            openBrowser(url);
            return;
        }

        // The extras go onto the activity's current intent, so each call overwrites the values
        // left by the previous modal.
        final Intent intent = getIntent();
        intent.putExtra("key_title_", title);
        intent.putExtra("key_url_", url);
        intent.putExtra("key_backbtn_visible_", backBtnVisible);
        // ベースフラグメントのルートがなければビューアのルートに表示する
        final int id = findViewById(R.id.baseFragmentRoot) == null ? R.id.viewerRoot : R.id.baseFragmentRoot;
        final ModalWebFragment fragment = new ModalWebFragment();

        // Arguments are set only for a non-empty item ID; null and "" both leave the fragment
        // without a bundle.
        if (item_id != null && !item_id.isEmpty()) {
            final Bundle args = new Bundle();
            args.putString("item_id", item_id);
            fragment.setArguments(args);
        }

        // バックスタックにつみ、タグをつけてモーダルを表示する
        addFragmentOn(id, fragment, tag);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                FragmentManager manager = getSupportFragmentManager();
                // Acts only once every modal has been popped; pops that leave entries on the stack
                // return early.
                if (manager.getBackStackEntryCount() != 0) {
                    return;
                }
                for (Fragment fragment : manager.getFragments()) {
                    if (fragment == null) {
                        continue;
                    }
                    if (Constants.isDebug) {
                        Log.d("calling modal", fragment.toString());
                    }
                    // ChirashiWebFragment extends QuaretiaBaseWebFragment, so such a fragment gets
                    // both the search-history reload and the tracking call below.
                    if (fragment instanceof ChirashiWebFragment) {
                        ChirashiWebFragment chirashiWebFragment = (ChirashiWebFragment) fragment;
                        chirashiWebFragment.reloadSearchHistory();
                    }
                    if (fragment instanceof QuaretiaBaseWebFragment) {
                        QuaretiaBaseWebFragment quaretiaBaseWebFragment = (QuaretiaBaseWebFragment) fragment;
                        quaretiaBaseWebFragment.loadJSTrack();
                    }
                }

                // Unregisters after the first time the stack empties, so later back-stack changes
                // do not rerun this refresh.
                getSupportFragmentManager().removeOnBackStackChangedListener(this);
            }
        });
    }

    private static boolean isInternalHost(final String url) {
        final String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        final String lowerHost = host.toLowerCase(Locale.ROOT);
        // Lowercasing with Locale.ROOT makes the match case-insensitive whatever the device
        // language, and because each suffix starts with a dot, only subdomains pass: a host equal
        // to a suffix without its dot counts as external.
        return lowerHost.endsWith(".quaretia.net") || lowerHost.endsWith(".dradelio.jp");
    }

    /**
     * 対象のタグをバックスタックに登録し、タグをつけてトランザクションをコミットする.
     *
     * @param layoutId フラグメントのセットするlayoutId
     * @param fragment フラグメント
     * @param tag タグ
     */
    protected final void addFragmentOn(int layoutId, Fragment fragment, String tag) {
        // Uses add rather than replace, so the fragment underneath stays alive, and the back-stack
        // entry carries the same tag as the fragment.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(layoutId, fragment, tag).addToBackStack(tag).commit();
    }

    public final void openBrowser(String url) {
        final Intent intent = new Intent();
        final Uri uri = Uri.parse(url);
        // Example: a URL ending in "report.pdf" gives the extension "pdf", which MimeTypeMap
        // normally maps to "application/pdf"; a URL without a recognised extension yields no type.
        final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.getDefault()));
        // The MIME type is attached only on API 24 and above and only when it is known; otherwise
        // the intent carries just the URI and the system resolves the handler from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK starts the viewer in its own task rather than on this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
