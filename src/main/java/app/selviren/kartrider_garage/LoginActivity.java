/*
 * Shows one WebView that opens either the garage manage page for the current nickname or the
 * account login page, as chosen by the "selectCode" intent extra. In login mode, once a navigation
 * heads for a URL containing the kart site's host, the cookie store is synced, that URL's cookies
 * are saved in loginCookie and the screen closes. Any other selectCode value loads nothing, and a
 * missing extra makes the equals calls throw.
 */
package app.selviren.kartrider_garage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    //하나의 로그인 액티비티에서 두가지 기능을 한다
    //매니지 페이지 : 가라지 관리 페이지
    //로그인 페이지 : 넥슨 로그인 페이지

    WebView web;
    /**
     * Carries a redirect back to the kart site, and that navigation is the one
     * shouldOverrideUrlLoading waits for.
     */
    String loginUrl = "https://nxlogin.nexon.com/common/login.aspx?redirect=http%3a%2f%2fkart.nexon.com%2fMain%2fIndex.aspx";
    String manageUrl = "https://kart.nexon.com/Garage/Manage/Main?strRiderID=";

    /**
     * Static so it outlives this activity after finish(); it holds the cookie string for the kart
     * URL, or null if the store had none for it.
     */
    public static String loginCookie = "";

    String selCode;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        selCode = getIntent().getStringExtra("selectCode");

        web = findViewById(R.id.webView);
        // JavaScript is on, DOM storage is off, no cache is used and a desktop user agent is sent,
        // so pages always load fresh in their desktop form.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setDomStorageEnabled(false);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36");

        web.setWebViewClient(new WebViewClient() {
            // Devices below API 24 call only this form; from API 24 the request form hands the URL
            // on to it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //로그인 코드로 들어왔고 카트 사이트로 이동할 때만 쿠키 가져오기
                if (selCode.equals("login") && url.contains("kart.nexon.com")) {
                    //API 21 미만은 CookieSyncManager로, 이후는 CookieManager로 쿠키 동기화
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Writes the cookies set during login to storage before they are read.
                        CookieSyncManager.getInstance().sync();
                    } else {
                        CookieManager.getInstance().flush();
                    }
                    //이동할 주소의 쿠키를 가져옴
                    loginCookie = CookieManager.getInstance().getCookie(url);
                    Toast.makeText(LoginActivity.this, "로그인 성공", Toast.LENGTH_LONG).show();
                    // Closes the screen as soon as the cookie is saved.
                    finish();
                }
                // super returns false, so in every case the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // Before API 21 the sync manager has to exist before getInstance is used in the callbacks
        // and in onResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager.getInstance().setAcceptCookie(true);

        //셋팅된 값에 따라 페이지 부르기
        if (selCode.equals("manage")) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.manage_garage));
            }
            try {
                // UTF-8 is always supported, so the catch is not expected to run.
                web.loadUrl(manageUrl + URLEncoder.encode(GarageActivity.nickname, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (selCode.equals("login")) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.nexon_login));
            }
            web.loadUrl(loginUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before API 21, syncing runs only while the screen is in front: it starts here and stops
        // in onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }
}
