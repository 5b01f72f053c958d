/*
 * Binds ItemInfo items to inflated image cards, choosing which picture each card shows. A bind
 * tries three sources in order: the cached app icon for the item's packageName, stored back into
 * m.logo; any logo already on the item, drawn with 10 dp rounded corners; then a Glide network
 * load of imageUrl, rounded by a custom transformation. A bundled fallback icon is used only when
 * none of these was applied. The context field is captured in onCreateViewHolder and reused by
 * every bind and by the transformation, so a holder must be created before anything is bound.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galsaren.app.Bumper;
import com.galsaren.magictv.Icons;
import com.galsaren.magictv.LayoutIds;
import com.galsaren.magictv.ViewIds;

import app.util.DensityUtil;
import app.model.ItemInfo;

import java.security.MessageDigest;

public class ImagePresenter extends Presenter {
    /**
     * Set from the first parent seen and never replaced. A bind or transform running before any
     * onCreateViewHolder call would find it null.
     */
    private Context context;
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (context == null) context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(LayoutIds.IMAGE_ITEM, parent, false);
        // Marks the title selected while its card has focus and clears it when focus leaves.
        view.setOnFocusChangeListener((v, hasFocus) -> v.findViewById(ViewIds.CARD_TITLE).setSelected(hasFocus));
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // Items of other types are ignored, so the holder keeps whatever it showed last.
        if (!(item instanceof ItemInfo)) return;
        ImageViewHolder vh = (ImageViewHolder) holder;
        ItemInfo m = (ItemInfo) item;
        // applied records whether any image was set on the card; fromCache stops the network
        // request when the cached icon was just used.
        boolean applied = false;
        boolean fromCache = false;

        Bitmap bmp;
        RoundedBitmapDrawable dr;

        // packageName is the key for the cached bitmap. Storing it in m.logo means later binds
        // skip this load.
        if (m.useAppIcon && m.logo == null && !TextUtils.isEmpty(m.packageName)) {
            bmp = Bumper.loadCached(context, m.packageName);
            if (bmp != null) {
                m.logo = bmp;
                fromCache = true;
            }
        }

        // A logo set by an earlier bind is shown again here. A Glide load started below replaces
        // it.
        if (m.logo != null) {
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), m.logo);
            dr.setCornerRadius(DensityUtil.dp(context, 10.0F));
            vh.image.setImageDrawable(dr);
            applied = true;
        }

        // the network image is requested unless the logo was just loaded from the cache
        if (!fromCache && !TextUtils.isEmpty(m.imageUrl)) {
            try {
                // The transformation rounds each decoded bitmap and returns the source unchanged
                // if rounding throws. updateDiskCacheKey adds nothing to the digest.
                RequestOptions options = new RequestOptions().fitCenter().transform(new BitmapTransformation() {
                    @Override protected Bitmap transform(BitmapPool pool, Bitmap src, int w, int h) {
                        try {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), src);
                            rounded.setCornerRadius(DensityUtil.dp(context, 10.0F));
                            return toBitmap(rounded);
                        } catch (Exception err) {
                            return src;
                        }
                    }
                    @Override public void updateDiskCacheKey(MessageDigest m) {}
                }).placeholder(Icons.PLACEHOLDER).error(Icons.ERROR);
                // Glide shows the placeholder while loading, then the image, or the error icon if
                // the load fails.
                Glide.with(vh.view).load(m.imageUrl).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(vh.image);
                // Set as soon as the request starts, not when it finishes, so a failed download
                // shows the error icon instead of the fallback.
                applied = true;
            } catch (Exception err) {
                // the fallback below is shown unless the logo is already set
            }
        }

        // Reached only when no logo exists and either imageUrl is empty or building the request
        // threw.
        if (!applied) {
            bmp = toBitmap(ContextCompat.getDrawable(context, Icons.FALLBACK));
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
            dr.setCornerRadius(DensityUtil.dp(context, 10.0F));
            vh.image.setImageDrawable(dr);
        }

        // An empty title leaves the text from the holder's previous item.
        if (!TextUtils.isEmpty(m.title)) vh.titleView.setText(m.title);
    }
    @Override public void onUnbindViewHolder(Presenter.ViewHolder holder) {}


    public static class ImageViewHolder extends Presenter.ViewHolder {
        private final ImageView image;
        private final TextView titleView;
        public ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(ViewIds.ICON);
            titleView = view.findViewById(ViewIds.CARD_TITLE);
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap. A drawable with no
     * intrinsic size reports -1, which makes createBitmap throw; inside the transformation that
     * exception falls back to the source bitmap.
     */
    public static Bitmap toBitmap(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }
}
