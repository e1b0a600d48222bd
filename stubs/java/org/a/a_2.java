// Stand-in for the chart library that OmsGraphFragment calls under the names org.a.*: a plain chart
// whose view draws each series as a line (see b_2). This class makes that view.
package org.a;

import android.content.Context;

public class a_2 {
    public static b_2 a(Context context, org.a.b.c dataset, org.a.c.d renderer) {
        return new b_2(context, dataset, renderer);
    }
}
