/*
 * Holds the card editor's editable children: at most one image view, one QR code view, and a list
 * of text views. It also stores the ratios between card coordinates and editor pixels. The add and
 * set methods put each child in a fixed layer, with the image at the back and the QR code on top.
 * disableOtherViews and enableAllViews let one child take touches exclusively while it is being
 * dragged.
 */
package solveto.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayoutEditor extends FrameLayout {

    private ImageAreaView imageAreaView;
    private ArrayList<TextAreaView> textAreaViews;
    private QRCodeAreaView qrcodeAreaView;

    // Must be the same for all children
    private float ratioX;
    /**
     * ImageAreaView copies both ratios in its constructor, so they must be set before the children
     * are created. Later changes do not reach children that already exist.
     */
    private float ratioY;

    public FrameLayoutEditor(Context context) {
        super(context);
        textAreaViews = new ArrayList<TextAreaView>();
    }

    public FrameLayoutEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        textAreaViews = new ArrayList<TextAreaView>();
    }

    public FrameLayoutEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textAreaViews = new ArrayList<TextAreaView>();
    }

    public void addTextAreaView(TextAreaView tav) {
        this.textAreaViews.add(tav);
        // Text views are added after anything already present, so each new one draws above the
        // earlier children.
        this.addView(tav);
    }

    public void addImageAreaView(ImageAreaView iav) {
        this.imageAreaView = iav;
        // Index 0 keeps the image behind every text view and the QR code.
        this.addView(iav, 0);
    }

    public ImageAreaView getImageAreaView() {
        return imageAreaView;
    }

    public ArrayList<TextAreaView> getTextAreaViews() {
        return textAreaViews;
    }

    public void setTextAreaViews(ArrayList<TextAreaView> textAreaViews) {
        // Only the list is replaced. The views already in the layout stay as they are.
        this.textAreaViews = textAreaViews;
    }

    public QRCodeAreaView getQrcodeAreaView() {
        return qrcodeAreaView;
    }

    public void setQrcodeAreaView(QRCodeAreaView qrcodeAreaView) {
        // The QR view is added at the end, so it draws above every child already present.
        this.addView(qrcodeAreaView, this.getChildCount());
        this.qrcodeAreaView = qrcodeAreaView;
    }

    public float getRatioX() {
        return ratioX;
    }

    public void setRatioX(float ratioX) {
        this.ratioX = ratioX;
    }

    public float getRatioY() {
        return ratioY;
    }

    public void setRatioY(float ratioY) {
        this.ratioY = ratioY;
    }

    public void removeImageAreaView() {
        this.removeView(this.imageAreaView);
        this.imageAreaView = null;
    }

    public void removeQRCodeAreaView() {
        this.removeView(this.qrcodeAreaView);
        this.qrcodeAreaView = null;
    }


    /**
     * Disable touch event for all other editable views
     *
     * @param actual The current editable view editing
     */
    public void disableOtherViews(View actual) {
        // Children are matched by view id, so a child whose id equals actual's id also stays
        // enabled.
        if (imageAreaView != null && imageAreaView.getId() != actual.getId())
            imageAreaView.disableOnTouch();
        if (qrcodeAreaView != null && qrcodeAreaView.getId() != actual.getId())
            qrcodeAreaView.disableOnTouch();
        if (textAreaViews != null)
            for (TextAreaView textAreaView : textAreaViews)
                if (textAreaView != null && textAreaView.getId() != actual.getId())
                    textAreaView.disableOnTouch();
    }

    /**
     * Called when a drag ends, so that every child present accepts touches again.
     */
    public void enableAllViews() {
        if (imageAreaView != null)
            imageAreaView.enableOnTouch();
        if (qrcodeAreaView != null)
            qrcodeAreaView.enableOnTouch();
        if (textAreaViews != null)
            for (TextAreaView textAreaView : textAreaViews)
                if (textAreaView != null)
                    textAreaView.enableOnTouch();
    }

}
