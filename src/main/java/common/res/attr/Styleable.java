package common.res.attr;

import com.dormenix.operator.R;

/**
 * The attribute arrays of the custom views, as declared in res/values/attrs.xml.
 */
public class Styleable {
    public static final int[] TitleBar = R.styleable.TitleBar;
}
