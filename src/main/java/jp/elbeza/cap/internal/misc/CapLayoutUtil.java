package jp.elbeza.cap.internal.misc;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

/**
 * LayoutUtil<br>
 */

public class CapLayoutUtil {

    /**
     * Sentinel meaning "leave this field unchanged"; this value can never itself be applied as a
     * margin or size. MATCH_PARENT and WRAP_CONTENT still pass through because they differ from
     * it.
     */
    static public final int NONE_PARAM = -100000;

    /* 変更できるLayoutは指定のもののみ */
    static public enum LayoutType {
        /**
         * Must name the parent layout of the view, because its LayoutParams are cast to the
         * matching class.
         */
        FRAME,
        LINEAR,
        RELATIVE,
        TABLE,
        VIEWGROUP
    }

    /**
     * Viewの位置変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param x 左マージン
     * @param y 上マージン
     */
    static public void setPosition(LayoutType type, View v, int x, int y) {
        // x and y become left and top margins, not absolute coordinates; right and bottom margins
        // stay as they are.
        setMarginAndSize(type, v, x, y, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Viewのサイズ変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param w 横幅
     * @param h 高さ
     */
    static public void setSize(LayoutType type, View v, int w, int h) {
        setMarginAndSize(type, v, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, w, h);
    }

    /**
     * Viewのサイズ変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param value 幅
     */
    static public void setWidth(LayoutType type, View v, int value) {
        setMarginAndSize(type, v, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, value, NONE_PARAM);
    }

    /**
     * Viewのサイズ変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param value 高さ
     */
    static public void setHeight(LayoutType type, View v, int value) {
        setMarginAndSize(type, v, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, value);
    }

    /**
     * Viewのマージン変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param left 左マージン
     * @param top 上マージン
     * @param right 右マージン
     * @param bottom 下マージン
     */
    static public void setMargin(LayoutType type, View v, int left, int top, int right, int bottom) {
        setMarginAndSize(type, v, left, top, right, bottom, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Viewのマージン変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param flame 対象rect
     */
    static public void setMargin(LayoutType type, View v, Rect flame) {
        // The Rect's right and bottom are used as right and bottom margins, not as edge
        // coordinates.
        setMarginAndSize(type, v, flame.left, flame.top, flame.right, flame.bottom, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Viewの位置、サイズ変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param x 左マージン
     * @param y 上マージン
     * @param w 横幅
     * @param h 高さ
     */
    static public void setPositionAndSize(LayoutType type, View v, int x, int y, int w, int h) {
        setMarginAndSize(type, v,  x, y, NONE_PARAM, NONE_PARAM, w, h);
    }

    /**
     * Viewのマージン、サイズ変更メソッド
     *
     * @param type 対象Layoutタイプ
     * @param v 対象View
     * @param left 左マージン
     * @param top 上マージン
     * @param right 右マージン
     * @param bottom 下マージン
     * @param w 横幅
     * @param h 高さ
     */
    static public void setMarginAndSize(LayoutType type, View v, int left, int top, int right, int bottom, int w, int h) {

        // A null view is ignored. A view whose params are null, or of a different class than type
        // implies, fails on the cast or the field writes.
        if(v != null) {
            if (type == LayoutType.LINEAR) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
                if(left != NONE_PARAM) {
                    lp.leftMargin = left;
                }
                if(top != NONE_PARAM) {
                    lp.topMargin = top;
                }
                if(right != NONE_PARAM) {
                    lp.rightMargin = right;
                }
                if(bottom != NONE_PARAM) {
                    lp.bottomMargin = bottom;
                }
                if(w != NONE_PARAM){
                    lp.width =w;
                }
                if(h != NONE_PARAM){
                    lp.height =h;
                }
                // Setting the params back makes the view request a new layout; editing the fields
                // alone would not.
                v.setLayoutParams(lp);

            } else if (type == LayoutType.FRAME) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
                if(left != NONE_PARAM) {
                    lp.leftMargin = left;
                }
                if(top != NONE_PARAM) {
                    lp.topMargin = top;
                }
                if(right != NONE_PARAM) {
                    lp.rightMargin = right;
                }
                if(bottom != NONE_PARAM) {
                    lp.bottomMargin = bottom;
                }
                if(w != NONE_PARAM){
                    lp.width =w;
                }
                if(h != NONE_PARAM){
                    lp.height =h;
                }
                v.setLayoutParams(lp);

            } else if (type == LayoutType.RELATIVE) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
                if(left != NONE_PARAM) {
                    lp.leftMargin = left;
                }
                if(top != NONE_PARAM) {
                    lp.topMargin = top;
                }
                if(right != NONE_PARAM) {
                    lp.rightMargin = right;
                }
                if(bottom != NONE_PARAM) {
                    lp.bottomMargin = bottom;
                }
                if(w != NONE_PARAM){
                    lp.width =w;
                }
                if(h != NONE_PARAM){
                    lp.height =h;
                }
                v.setLayoutParams(lp);

            } else if (type == LayoutType.TABLE) {
                // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the same margin
                // fields apply.
                TableLayout.LayoutParams lp = (TableLayout.LayoutParams)v.getLayoutParams();
                if(left != NONE_PARAM) {
                    lp.leftMargin = left;
                }
                if(top != NONE_PARAM) {
                    lp.topMargin = top;
                }
                if(right != NONE_PARAM) {
                    lp.rightMargin = right;
                }
                if(bottom != NONE_PARAM) {
                    lp.bottomMargin = bottom;
                }
                if(w != NONE_PARAM){
                    lp.width =w;
                }
                if(h != NONE_PARAM){
                    lp.height =h;
                }
                v.setLayoutParams(lp);

            } else if (type == LayoutType.VIEWGROUP) {
                // Plain ViewGroup params have no margins, so left, top, right and bottom are
                // ignored for this type.
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if(w != NONE_PARAM){
                    lp.width =w;
                }
                if(h != NONE_PARAM){
                    lp.height =h;
                }
                v.setLayoutParams(lp);

            }
        }
    }
}
