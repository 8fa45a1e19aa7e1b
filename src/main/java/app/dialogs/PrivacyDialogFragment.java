/*
 * Shows a full-screen privacy policy dialog that the user must accept before the hosting activity
 * may go on. Companion.newInstance builds the fragment with its dialog style. onCreateView renders
 * the embedded HTML into a scrollable text view and wires two buttons, and onStart stretches the
 * dialog window over the screen. Accepting stores a boolean under "is_privacy_accepted" in the
 * default shared preferences, sends a broadcast and dismisses the dialog. onDismiss reads that
 * same flag and finishes the activity while it is still false, and rejecting finishes the activity
 * directly.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.binding.ScrollViewBinding;

import base.BaseDialogFragment;

import res.StyleRes;

public final class PrivacyDialogFragment extends BaseDialogFragment {
    /**
     * Single shared holder for the factory, so callers write
     * PrivacyDialogFragment.Companion.newInstance(). Its private constructor means this field is
     * the only instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * Policy text as HTML markup, handed whole to Html.fromHtml in onCreateView. Html.fromHtml
     * renders only a subset of HTML, so the layout classes and inline styles here do not carry
     * over to the text view the way a browser would apply them.
     */
    private final String privacyHtml = "<div data-v-ad817de0=\"\" class=\"v-card__title text-h4 my-4 mx-2\">示例助手 隐私政策</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 欢迎您访问我们的产品。 <strong data-v-ad817de0=\"\"> 示例助手 </strong>（包括App及网站等产品提供的服务，以下简称“产品和服务”）是由 <strong data-v-ad817de0=\"\"> 示例软件工作室 </strong>（以下简称“我们”）开发并运营的。 确保用户的数据安全和隐私保护是我们的首要任务， 本隐私政策载明了您访问和使用我们的产品和服务时所收集的数据及其处理方式。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 请您在继续使用我们的产品前务必认真仔细阅读并确认充分理解本隐私政策全部规则和要点， 一旦您选择使用，即视为您同意本隐私政策的全部内容，同意我们按其收集和使用您的相关信息。 如您在在阅读过程中，对本政策有任何疑问，可联系我们的客服咨询， 请通过 <strong data-v-ad817de0=\"\"> support@app.example </strong>或产品中的反馈方式与我们取得联系。 如您不同意相关协议或其中的任何条款的，您应停止使用我们的产品和服务。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 本隐私政策帮助您了解以下内容： <div data-v-ad817de0=\"\" class=\"mt-2\">一、我们如何收集和使用您的个人信息；</div>\n" +
            "                        <div data-v-ad817de0=\"\">二、我们如何存储和保护您的个人信息；</div>\n" +
            "                        <div data-v-ad817de0=\"\">三、我们如何共享、转让、公开披露您的个人信息；</div>\n" +
            "                        <div data-v-ad817de0=\"\"> 四、我们如何使用 Cookie 和其他追踪技术； </div>\n" +
            "                        <div data-v-ad817de0=\"\"> 五、我们使用的第三方SDK； </div>\n" +
            "                        <!---->\n" +
            "                    </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2  text-h6 mb-4\"> 一、我们如何收集和使用您的个人信息 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 个人信息是指以电子或者其他方式记录的能够单独或者与其他信息， 结合识别特定自然人身份或者反映特定自然人活动情况的各种信息。 我们根据《中华人民共和国网络安全法》和《信息安全技术个人信息安全规范》（GB/T 35273-2017） 以及其它相关法律法规的要求，并严格遵循正当、合法、必要的原则， 出于您使用我们提供的服务和/或产品等过程中而收集和使用您的个人信息，包括但不限于电话号码、电子邮箱地址、偏好及兴趣等。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 为接受我们全面的产品服务，您应首先注册一个用户账号，我们将通过它记录相关的数据。 您所提供的所有信息均来自于您本人在注册时提供，以及我们从第三方合作伙伴获取的数据。 您准备使用的账户名、密码、您本人的联系方式， 我们可能通过发短信或者邮件的方式来验证您的身份是否有效。 </div>\n" +
            "                    <!---->\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2  text-h6 mb-4\"> 二、我们如何存储和保护您的个人信息 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 作为一般规则，我们仅在实现信息收集目的所需的时间内保留您的个人信息。 我们会在对于管理与您之间的关系严格必要的时间内保留您的个人信息 （例如，当您开立帐户，从我们的产品获取服务时）。 出于遵守法律义务或为证明某项权利或合同满足适用的诉讼时效要求的目的， 我们可能需要在上述期限到期后保留您存档的个人信息，并且无法按您的要求删除。 <span data-v-ad817de0=\"\"> 当您的个人信息对于我们的法定义务或法定时效对应的目的或档案不再必要时， 我们确保将其完全删除或匿名化。 </span><span data-v-ad817de0=\"\"> 如果您确认不再使用我们的产品和服务，并按照要求主动注销了您的账户，所有信息将被完全删除。 </span></div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 我们使用符合业界标准的安全防护措施保护您提供的个人信息，并加密其中的关键数据， 防止其遭到未经授权访问、公开披露、使用、修改、损坏或丢失。我们会采取一切合理可行的措施，保护您的个人信息。 我们会使用加密技术确保数据的保密性；我们会使用受信赖的保护机制防止数据遭到恶意攻击。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 值得一提的是，为了加强对隐私数据的保护，我们在收集时就已对其进行了脱敏处理， 即使在我们自己的数据库中，也不会储存具有关联性的、明文的隐私数据。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2  text-h6 mb-4\"> 三、我们如何共享、转让、公开披露您的个人信息 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 在管理我们的日常业务活动所需要时，为追求合法利益以更好地服务客户， 我们将合规且恰当的使用您的个人信息。出于对业务和各个方面的综合考虑， 我们将与第三方合作伙伴分享这些数据，这些数据将同样符合他们的隐私政策，不会被随意处置。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 我们可能会根据法律法规规定，或按政府主管部门的强制性要求，对外共享您的个人信息。 在符合法律法规的前提下，当我们收到上述披露信息的请求时，我们会要求必须出具与之相应的法律文件，如传票或调查函。 我们坚信，对于要求我们提供的信息，应该在法律允许的范围内尽可能保持透明。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 在以下情形中，共享、转让、公开披露您的个人信息无需事先征得您的授权同意： <div data-v-ad817de0=\"\" class=\"mt-2\">1、与国家安全、国防安全直接相关的；</div>\n" +
            "                        <div data-v-ad817de0=\"\">2、与犯罪侦查、起诉、审判和判决执行等直接相关的；</div>\n" +
            "                        <div data-v-ad817de0=\"\"> 3、出于维护您或其他个人的生命、财产等重大合法权益但又很难得到本人同意的； </div>\n" +
            "                        <div data-v-ad817de0=\"\">4、您自行向社会公众公开的个人信息；</div>\n" +
            "                        <div data-v-ad817de0=\"\"> 5、从合法公开披露的信息中收集个人信息的，如合法的新闻报道、政府信息公开等渠道。 </div>\n" +
            "                        <div data-v-ad817de0=\"\">6、根据个人信息主体要求签订和履行合同所必需的；</div>\n" +
            "                        <div data-v-ad817de0=\"\"> 7、用于维护所提供的产品或服务的安全稳定运行所必需的，例如发现、处置产品或服务的故障； </div>\n" +
            "                        <div data-v-ad817de0=\"\">8、法律法规规定的其他情形。</div>\n" +
            "                    </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2  text-h6 mb-4\"> 四、我们如何使用 Cookie 和其他追踪技术 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 为确保产品正常运转，我们会在您的计算机或移动设备上存储名为 Cookie 的小数据文件。 Cookie 通常包含标识符、产品名称以及一些号码和字符。 借助于 Cookie，我们能够存储您的偏好或商品等数据，并用以判断注册用户是否已经登录， 提升服务和产品质量及优化用户体验。 </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 2em;\"> 我们出于不同的目的使用各种Cookie，包括：严格必要型Cookie、性能Cookie、营销Cookie和功能Cookie。 某些Cookie可能由外部第三方提供，以向我们的产品提供其它功能。 我们不会将 Cookie 用于本政策所述目的之外的任何用途。您可根据自己的偏好管理或删除 Cookie。 您可以清除计算机上或手机中保存的所有 Cookie，大部分网络浏览器都设有阻止或禁用 Cookie 的功能， 您可对浏览器进行配置。阻止或禁用 Cookie 功能后，可能影响您使用或不能充分使用我们的产品和服务。 </div>\n" +
            "\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2  text-h6\"> 五、我们使用的第三方SDK </div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 2em;\"> 1、 友盟SDK</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 服务类型：统计分析</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 收集个人信息类型：设备信息（IMEI/MAC/Android ID/IDFA/OpenUDID/GUID/SIM卡IMSI/地理位置等）</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 4em;\"> 隐私权政策链接：https://www.umeng.com/page/policy</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 2em;\"> 2、 百度移动广告SDK</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 服务类型：投放广告</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 收集个人信息类型：设备信息（IMEI/MAC/Android ID/IDFA/OpenUDID/GUID/SIM卡IMSI/地理位置等）</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 4em;\"> 隐私权政策链接：http://privacy.baidu.com/policy</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 2em;\"> 3、 Google material design SDK</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 服务类型：提供material design控件</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1\" style=\"text-indent: 4em;\"> 收集个人信息类型：无</div>\n" +
            "                    <div data-v-ad817de0=\"\" class=\"ml-6 mr-2 text-body-1 mb-4\" style=\"text-indent: 4em;\"> 隐私权政策链接：https://policies.google.com/privacy</div> ";

    /**
     * Handler for the accept button. The view argument is the clicked button and is not read. The
     * order of steps matters: the flag is written before dismiss(), so onDismiss finds it set and
     * leaves the activity running.
     */
    private static final void acceptPrivacy(PrivacyDialogFragment fragment, View view) {
        // Same default preferences file that onDismiss reads. The key string must match in both
        // places, or accepting would still close the activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_privacy_accepted", true);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the read in onDismiss, triggered by dismiss() below, already sees true.
        editor.apply();
        // Broadcast with only a fixed action string and no extras, so any receiver registered for
        // that action learns that the policy was accepted. It is sent only when the fragment still
        // has a context.
        Intent intent = new Intent("com.zenrimex.privacy.accept");
        Context context = fragment.getContext();
        if (context != null) context.sendBroadcast(intent);
        fragment.dismiss();
    }

    /**
     * Handler for the reject button. It finishes the hosting activity without touching the stored
     * flag, so the policy is offered again next time. When the fragment is not attached,
     * getActivity() is null and the click does nothing.
     */
    private static final void rejectPrivacy(PrivacyDialogFragment fragment, View view) {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The dialog window fills the screen. The window only exists once a dialog has been
                // created, which is why both null checks are needed.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Closing the dialog without accepting the policy closes the activity
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("is_privacy_accepted", false)) {
            // The flag defaults to false, so a missing entry, as on a first run, counts as not
            // accepted. Back-press or an outside touch that closes the dialog therefore ends the
            // activity the same way as rejecting.
            Activity activity = getActivity();
            // A configuration change such as a rotation tears down the dialog and recreates the
            // activity. Skipping finish() in that case keeps a rotation from closing the app
            // before the user has answered.
            if (activity != null && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because DialogFragment places the returned view into the dialog
        // itself.
        ScrollViewBinding bind = ScrollViewBinding.inflate(inflater, container, false);
        // secondButton is the accept action and firstButton the reject action, going by the
        // handlers wired here.
        bind.secondButton.setOnClickListener((view) -> acceptPrivacy(PrivacyDialogFragment.this, view));
        bind.firstButton.setOnClickListener((view) -> rejectPrivacy(PrivacyDialogFragment.this, view));
        // FROM_HTML_MODE_COMPACT exists from API 24. It separates block elements such as the many
        // div blocks with single line breaks. The older one-argument call uses legacy mode, which
        // puts blank lines between blocks, so spacing differs by platform version.
        if (Build.VERSION.SDK_INT >= 24) {
            bind.titleText.setText(Html.fromHtml(privacyHtml, Html.FROM_HTML_MODE_COMPACT));
        } else {
            bind.titleText.setText(Html.fromHtml(privacyHtml));
        }

        // Lets the text view scroll its own long content by touch, without relying on an outer
        // scroll container.
        bind.titleText.setMovementMethod(new ScrollingMovementMethod());
        ConstraintLayout root = bind.getRoot();
        return root;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The argument bundle is empty and no code here reads it. It is set anyway so the fragment
         * can be recreated by the framework through its no-argument constructor.
         */
        public final PrivacyDialogFragment newInstance() {
            Bundle args = new Bundle();
            PrivacyDialogFragment fragment = new PrivacyDialogFragment();
            fragment.setArguments(args);
            // setStyle has to run before the dialog is created,
            // which is why the theme is applied here at construction.
            fragment.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.dialogStyle);
            return fragment;
        }
    }
}
