/*
 * Binds ServerInfo rows showing an icon by kind, an HTML title and a latency line. When a holder
 * has no latency text, bind queues probe on a background executor. probe sends one request and
 * ignores its result. Its callback calls probeTimed, which stamps the time and sends a second
 * request. That callback hops to the UI thread through postLatency, and applyLatency then records
 * the result on the ServerInfo. The text is written to the holder only if the holder is still
 * bound to that same server.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.galsaren.app.Background;
import com.galsaren.app.HttpProbe;
import com.galsaren.magictv.Icons;
import com.galsaren.magictv.LayoutIds;
import com.galsaren.magictv.ViewIds;

import app.model.ServerInfo;

public class LatencyPresenter extends Presenter {

    /**
     * Used only to run probe results on the UI thread. context is captured from the first parent,
     * as in the other presenters.
     */
    private Activity activity;
    private Context context;
    public LatencyPresenter(Activity activity) {this.activity = activity;}

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (context == null) context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(LayoutIds.LATENCY_ITEM, parent, false);
        view.setOnFocusChangeListener((v, hasFocus) -> v.findViewById(ViewIds.TITLE).setSelected(hasFocus));
        return new LatencyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        if (item instanceof ServerInfo) {
            LatencyViewHolder holder = (LatencyViewHolder) vh;
            ServerInfo info = (ServerInfo) item;

            // A kind other than 0 or 1 leaves the icon from the holder's previous row.
            if (info.kind == 0) holder.icon.setImageDrawable(ContextCompat.getDrawable(context, Icons.KIND_ZERO));
            else if (info.kind == 1) holder.icon.setImageDrawable(ContextCompat.getDrawable(context, Icons.KIND_ONE));

            if (!TextUtils.isEmpty(info.title))
                holder.titleView.setText(Html.fromHtml(info.title));

            // The text is stored on the holder for the server it is bound to; a holder bound to
            // another server drops it, so a probe starts while this holder has no text yet.
            if (holder.info != info) {
                holder.info = info;
                holder.latencyText = null;
                holder.latencyView.setText("");
            }
            // Once a result exists, rebinding the same server shows it without probing again. Each
            // bind before the result arrives queues a further probe.
            if (!TextUtils.isEmpty(holder.latencyText))
                holder.latencyView.setText(Html.fromHtml(holder.latencyText));
            else
                Background.executor.execute(() -> probe(info, holder));
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {}

    // the result of the first request is ignored; only the second one is timed
    private void probe(ServerInfo info, LatencyViewHolder holder) {
        HttpProbe.request(info.url, false, 10000, 10000, (responseCode, resp) -> probeTimed(info, holder, responseCode, resp));
    }

    private void probeTimed(ServerInfo info, LatencyViewHolder holder, int responseCode, String resp) {
        // The timestamp is taken just before the second request, so the elapsed time covers that
        // request plus the delay in reaching the UI thread.
        long ts = System.currentTimeMillis();
        HttpProbe.request(info.url, false, 10000, 10000, (responseCode2, resp2) -> postLatency(ts, info, holder, responseCode2, resp2));
    }

    private void postLatency(long ts, ServerInfo info, LatencyViewHolder holder, int responseCode, String resp) {
        activity.runOnUiThread(() -> applyLatency(ts, responseCode, resp, info, holder));
    }

    private void applyLatency(long ts, int responseCode, String resp, ServerInfo info, LatencyViewHolder holder) {
        long latency = System.currentTimeMillis() - ts;
        String text;

        // Success needs code 200 and a body of "ok" in any case. Example: 400 ms elapsed stores
        // info.latency = 400 but displays 200ms in green, since only the text is halved.
        if (responseCode == 200 && resp.equalsIgnoreCase("ok")) {
            info.latency = latency;
            text = "延迟：" + formatLatency(latency / 2);
        } else {
            // -1 matches ServerInfo's initial value, so failed and never-probed servers look
            // alike.
            info.latency = -1;
            text = "<span style='color:#FF0000;'>无法访问</span>";
        }
        // A holder rebound to another server meanwhile keeps that server's text.
        if (holder.info != info) return;
        holder.latencyText = text;
        holder.latencyView.setText(Html.fromHtml(holder.latencyText));
    }

    /**
     * Below 300 is green, 300 to 499 yellow, 500 or more red. For example, 450 gives yellow.
     */
    private String formatLatency(long value) {
        return (value < 300) ? "<span style='color:#00FF00;'>" + value + "ms</span>"
                : (value < 500) ? "<span style='color:#FFFF00;'>" + value + "ms</span>"
                : "<span style='color:#FF0000;'>" + value + "ms</span>";
    }

    public static class LatencyViewHolder extends Presenter.ViewHolder {
        private final ImageView icon;
        private final TextView titleView, latencyView;
        /**
         * Holds the HTML text for the server in info; it is cleared whenever the holder is bound
         * to a different server.
         */
        private String latencyText;
        private ServerInfo info;
        public LatencyViewHolder(View view) {
            super(view);
            icon = view.findViewById(ViewIds.ICON);
            titleView = view.findViewById(ViewIds.TITLE);
            latencyView = view.findViewById(ViewIds.LATENCY);
        }
    }
}
