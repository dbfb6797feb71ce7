/*
 * Graphs one period page of mood records and, if the preference is on, shows their average mood
 * below the graph. onCreate reads the arguments written by newInstance. onCreateView then runs
 * setupPlot, which queries the period's records, turns each into a point (start time in seconds,
 * mood as a reversed color index) and configures an AndroidPlot XYPlot. The plot draws through
 * VertexLineFormatter and its VertexLineRenderer. The hosting activity must implement
 * RecordsGraphListener; the add menu item and onClick forward a new-log action to it.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment that uses AndroidPlot to graph mood records over a period
 * and optionally shows the average mood.
 */
public class RecordsGraphFragment extends Fragment implements View.OnClickListener {

  /**
   * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back,
   * so both sides must use the same constants.
   */
  private static final String RECORDS_MODE_KEY = "recordsMode";
  private static final String NAV_SECTION_KEY = "navSection";
  private static final String PAGE_INDEX_KEY = "pageIndex";
  private static final String FILTER_STRING_KEY = "filterString";
  /**
   * Period type (week, month, year or forever); it picks the query range, the bottom label
   * pattern, the domain step and how domain boundaries are set.
   */
  private int recordsMode;
  private int navSection;
  /**
   * Passed with recordsMode to MoodUtils.getPeriodStart and getPeriodEnd to choose which period of
   * that type this page covers.
   */
  private int pageIndex;
  /**
   * Goes unchanged to queryMainLogsBetween, and is concatenated directly in front of the
   * parenthesised time range in onCreateView, so it must already be a complete prefix of that
   * clause.
   */
  private String filterString;

  private LinearLayout averageMoodLayout;
  private TextView averageMoodView;

  /**
   * Set from the activity in onAttach and cleared in onDetach, so every use checks it for null
   * first.
   */
  private RecordsGraphListener listener;
  private FirebaseAnalytics analytics;

  public RecordsGraphFragment() {
  }

  public static RecordsGraphFragment newInstance(int recordsMode, int navSection, int pageIndex, String filterString) {
    MoodUtils.log("FRAGZ", "RecordsGraph new instance page: " + pageIndex);
    RecordsGraphFragment fragment = new RecordsGraphFragment();
    Bundle args = new Bundle();
    args.putInt(RECORDS_MODE_KEY, recordsMode);
    args.putInt(NAV_SECTION_KEY, navSection);
    args.putInt(PAGE_INDEX_KEY, pageIndex);
    args.putString(FILTER_STRING_KEY, filterString);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only shows the row when the average-mood preference is set: it opens the database, formats the
   * average severity for the given where clause using the current mood scale, and puts the label
   * text in front. Otherwise the row is hidden with GONE, so it takes no space. Needs
   * averageMoodLayout and averageMoodView to be found first.
   */
  private void showAverageMood(String whereClause) {
    MoodUtils.log("AVGZ", "show average mood");
    if (AppPreferences.isShowAverageMood(requireContext())) {
      MoodLogDatabase db = new MoodLogDatabase(getContext());
      db.open();
      String averageMoodString = requireContext().getString(R.string.average_severity_colon) + " " + db.formatAverageSeverity(whereClause, AppPreferences.getMoodScale(requireContext()));
      db.close();
      averageMoodView.setText(averageMoodString);
      averageMoodLayout.setVisibility(View.VISIBLE);
    } else {
      averageMoodLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so this fragment receives onOptionsItemSelected for the add action.
    setHasOptionsMenu(true);

    MoodUtils.log("FRAGZ", "RecordsGraph onCreate");

    analytics = FirebaseAnalytics.getInstance(requireContext());

    // Without arguments the fields keep their defaults (0 and null); setupPlot later turns a null
    // filterString into an empty string.
    if (getArguments() != null) {
      recordsMode = getArguments().getInt(RECORDS_MODE_KEY);
      navSection = getArguments().getInt(NAV_SECTION_KEY);
      pageIndex = getArguments().getInt(PAGE_INDEX_KEY);
      filterString = getArguments().getString(FILTER_STRING_KEY);
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View layout = inflater.inflate(R.layout.fragment_graph, container, false);

    // Must run before the where clause below is built: setupPlot replaces a null filterString with
    // "", which keeps the text "null" out of the clause.
    setupPlot(layout);

    averageMoodLayout = layout.findViewById(R.id.layout_averageMood);
    averageMoodView = layout.findViewById(R.id.textView_averageMood);

    // Bounds are epoch milliseconds, unlike the plot's x values, which are in seconds.
    String whereClause = filterString
        + "("
        + "start_time"
        + " BETWEEN "
        + MoodUtils.getPeriodStart(recordsMode, pageIndex, getContext()).getTimeInMillis()
        + " AND "
        + MoodUtils.getPeriodEnd(recordsMode, pageIndex, getContext()).getTimeInMillis()
        + ")";
    // Called after both average-mood views are looked up, since showAverageMood writes to them.
    showAverageMood(whereClause);

    return layout;
  }

  /**
   * Pattern for bottom axis labels: week shows the weekday ("E"), month the day number ("d"), and
   * year the month name, using "MMMMM" above JELLY_BEAN and "MMM" otherwise. Forever and any
   * unknown mode show the year. Called anew for each label the plot formats.
   */
  private SimpleDateFormat createDateFormat() {
    SimpleDateFormat dateFormat;
    switch (recordsMode) {
      case MoodUtils.PERIOD_WEEK:
        dateFormat = new SimpleDateFormat("E", Locale.getDefault());
        break;
      case MoodUtils.PERIOD_MONTH:
        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        break;
      case MoodUtils.PERIOD_YEAR:
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
          dateFormat = new SimpleDateFormat("MMMMM", Locale.getDefault());
        } else {
          dateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }
        break;
      case MoodUtils.PERIOD_FOREVER:
      default:
        dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        break;
    }
    return dateFormat;
  }

  /**
   * Subdivision count for the domain axis, chosen to match createDateFormat: 7 for a week, 10 for
   * a month, 12 for a year (6 at or below JELLY_BEAN), and 6 for forever or an unknown mode.
   */
  private int getDomainStep() {
    int step;
    switch (recordsMode) {
      case MoodUtils.PERIOD_WEEK:
        step = 7;
        break;
      case MoodUtils.PERIOD_MONTH:
        step = 10;
        break;
      case MoodUtils.PERIOD_YEAR:
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
          step = 12;
        } else {
          step = 6;
        }
        break;
      case MoodUtils.PERIOD_FOREVER:
      default:
        step = 6;
        break;
    }
    return step;
  }

  /**
   * Sets up the XYPlot to be a mood severity graph
   *
   * @param layout the fragment view layout
   */
  private void setupPlot(View layout) {
    XYPlot plot = layout.findViewById(R.id.mySimpleXYPlot);
    MoodLogDatabase db = new MoodLogDatabase(getContext());

    db.open();

    // This replacement also affects the where clause that onCreateView builds after this method
    // returns.
    if (filterString == null) {
      filterString = "";
    }

    long startTimestamp = MoodUtils.getPeriodStart(recordsMode, pageIndex, getContext()).getTimeInMillis();
    long endTimestamp = MoodUtils.getPeriodEnd(recordsMode, pageIndex, getContext()).getTimeInMillis();

    // The loop below reads the cursor by position (column 1 as start time in ms, column 3 as
    // mood), so it depends on this query's column order.
    Cursor logsCursor = db.queryMainLogsBetween(
        startTimestamp,
        endTimestamp,
        "start_time",
        filterString
    );

    // Collect timestamps (in seconds) and mood values for the series
    ArrayList<Long> xData = new ArrayList<>();
    ArrayList<Integer> yData = new ArrayList<>();

    if (logsCursor != null) {
      // Each row adds one x and one y, so both lists stay the same length and SimpleXYSeries pairs
      // them by index.
      while (logsCursor.moveToNext()) {
        // Stores x as seconds, not milliseconds. The domain boundaries and the bottom label
        // format below assume seconds too, so all of them must change together.
        xData.add(logsCursor.getLong(1) / 1000);
        // The mood value is mapped through the current mood scale, so it has to land inside the
        // fixed range boundaries set below.
        yData.add(MoodUtils.toColorIndexReversed(logsCursor.getInt(3), AppPreferences.getMoodScale(requireContext())));
      }
      logsCursor.close();
    }
    db.close();

    XYSeries lineSeries = new SimpleXYSeries(xData, yData, "");

    plot.getGraph().getGridBackgroundPaint().setColor(getResources().getColor(R.color.graph_over_line));
    plot.getGraph().getBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));
    plot.getBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));
    plot.getGraph().getGridBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));

    plot.getGraph().getDomainGridLinePaint().setColor(getResources().getColor(R.color.primary_light));
    plot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
    plot.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.primary_light));
    plot.getGraph().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));

    plot.getGraph().getDomainOriginLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
    plot.getGraph().getRangeOriginLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));

    Paint paint = new Paint();
    paint.setAlpha(100);

    plot.getGraph().setPaddingRight(2);
    // This formatter returns VertexLineRenderer as its renderer, so the series is drawn with that
    // custom line-and-vertex code.
    plot.addSeries(lineSeries, new VertexLineFormatter());

    // SUBDIVIDE takes a count of grid lines rather than a value spacing, so each period type gets
    // a set number of domain lines.
    plot.setDomainStep(StepMode.SUBDIVIDE, getDomainStep());
    plot.setRangeLabel(requireActivity().getResources().getString(R.string.mood));


    // Scale 0 runs from 0 to 10, and 11 subdivisions give one line per whole value (0, 1, …, 10).
    // Any other scale runs from 1 to 5 with 5 lines (1, 2, …, 5).
    if (AppPreferences.getMoodScale(requireContext()) == 0) {
      plot.setRangeBoundaries(0, 10, BoundaryMode.FIXED);
      plot.setRangeStep(StepMode.SUBDIVIDE, 11);
    } else {
      plot.setRangeBoundaries(1, 5, BoundaryMode.FIXED);
      plot.setRangeStep(StepMode.SUBDIVIDE, 5);
    }

    plot.getRangeTitle().getLabelPaint().setColor(Color.BLACK);

    // Bounded periods fix the domain to the period's start and end, divided by 1000 to match the x
    // values in seconds.
    if (recordsMode != MoodUtils.PERIOD_FOREVER) {
      plot.setDomainBoundaries(
          MoodUtils.getPeriodStart(recordsMode, pageIndex, getContext()).getTimeInMillis() / 1000,
          MoodUtils.getPeriodEnd(recordsMode, pageIndex, getContext()).getTimeInMillis() / 1000,
          BoundaryMode.FIXED
      );
    } else if (xData.size() == 1) {
      long domainStart = xData.get(0) - (((long) 60 * 60 * 24 * 365));
      long domainEnd = xData.get(0) + (((long) 60 * 60 * 24 * 365));
      plot.setDomainBoundaries(domainStart, domainEnd, BoundaryMode.FIXED);
    }

    // Range labels are printed as whole numbers, matching the integer mood steps.
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0"));
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(getResources().getColor(R.color.graph_text));
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(getResources().getColor(R.color.graph_text));

    // Bottom labels arrive in seconds and are multiplied by 1000 before date formatting. For
    // example, a value of 86400 becomes 86,400,000 ms, which is then formatted with the current
    // mode's pattern.
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
      @Override
      public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
        SimpleDateFormat dateFormat = createDateFormat();
        Number num = (Number) object;
        num = num.longValue() * 1000;
        return dateFormat.format(new Date(num.longValue()), buffer, field);
      }

      @Override
      public Object parseObject(String string, @NonNull ParsePosition position) {
        // Only formatting is used for axis labels; parsing yields null.
        return null;
      }
    });
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the reference to the activity so the fragment keeps nothing from it once detached.
    listener = null;
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // Returns true even when no listener is attached, so the item counts as handled either way.
    if (item.getItemId() == R.id.action_add) {
      if (listener != null) {
        listener.onHomeAction(HomeFragment.HomeActionListener.NEW_LOG);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    MoodUtils.log("GGG", "onResume");
    super.onResume();
  }

  @Override
  public void onStart() {
    MoodUtils.log("GGG", "onStart");
    super.onStart();
  }

  @Override
  public void onClick(View view) {
    // Logs the analytics event first, then forwards the same new-log action as the add menu item.
    AnalyticsLogger.logEvent(
        requireContext(),
        analytics,
        "log_management",
        "new_log_from_graph"
    );
    if (listener != null) {
      listener.onHomeAction(HomeFragment.HomeActionListener.NEW_LOG);
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    try {
      // Checks the host early, so a wrong activity fails at attach time with a clear message and
      // not at the first action.
      listener = (RecordsGraphListener) requireActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(requireActivity().toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  public interface RecordsGraphListener {
    void onHomeAction(int actionId);
  }

  /**
   * Draws the series as polylines that break at any point with a null x or y, then draws a point
   * and a circle at every point that has both values.
   */
  private class VertexLineRenderer extends LineAndPointRenderer<VertexLineFormatter> {
    VertexLineRenderer(XYPlot plot) {
      super(plot);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF viewRect,
                              XYSeries series, LineAndPointFormatter formatter) {
      Paint linePaint = formatter.getLinePaint();
      PointF thisPoint;
      PointF lastPoint = null;
      ArrayList<PointF> drawnPoints = new ArrayList<>(series.size());
      Path path = null;
      PointF firstPoint = null;
      for (int i = 0; i < series.size(); i++) {
        Number y = series.getY(i);
        Number x = series.getX(i);
        // A null coordinate makes thisPoint null, which sends the loop to the else branch and ends
        // the current segment.
        if (y == null || x == null) {
          thisPoint = null;
        } else {
          // Maps the data value into screen pixels inside viewRect; the y coordinate is taken from
          // a second identical call.
          float xPix = getPlot().getBounds().transformScreen(x, y, viewRect).x;
          float yPix = getPlot().getBounds().transformScreen(x, y, viewRect).y;
          thisPoint = new PointF(xPix, yPix);
          drawnPoints.add(thisPoint);
        }

        if (linePaint != null && thisPoint != null) {
          // we have a start point
          if (firstPoint == null) {
            // A new Path starts for each segment, so separate segments are never joined across a
            // gap.
            path = new Path();
            path.moveTo(thisPoint.x, thisPoint.y);
            firstPoint = thisPoint;
          }

          // we have a subsequent point:
          if (lastPoint != null) {
            // now append the next point to our current line:
            appendToPath(path, thisPoint, lastPoint);
          }

          // our current point is about to become our previous point:
          lastPoint = thisPoint;

        } else {
          // we have come to the end of a line segment:

          if (lastPoint != null) {
            // Renders the finished segment, then resets firstPoint and lastPoint so the next
            // non-null point opens a new path.
            renderPath(canvas, viewRect, path, firstPoint, lastPoint, formatter);

            // reset our "loop variables"
            firstPoint = null;
            lastPoint = null;
          }
        }
      }

      // if we reach the end of the data set and havent had a chance to
      // render yet, now is our chance:
      if (linePaint != null && firstPoint != null) {
        // The last segment has no null point after it, so it is rendered here after the loop.
        renderPath(canvas, viewRect, path, firstPoint, lastPoint, formatter);
      }

      Paint vertexPaint = formatter.getVertexPaint();
      // This cast relies on the renderer being created only through
      // VertexLineFormatter.getRendererInstance.
      Paint circlePaint = ((VertexLineFormatter) formatter).getCirclePaint();
      PointLabelFormatter plf = formatter.getPointLabelFormatter();
      if (vertexPaint != null || plf != null) {
        // drawnPoints holds only the non-null points, so gaps get no vertex marks.
        for (PointF point : drawnPoints) {
          if (vertexPaint != null) {
            canvas.drawPoint(point.x, point.y, vertexPaint);
          }
          if (circlePaint != null) {
            canvas.drawCircle(point.x, point.y, getResources().getDimension(R.dimen.graph_vertex_diameter), circlePaint);
          }
        }
      }
    }

  }


  /**
   * Supplies its own line, vertex and circle paints through the getter overrides, so those
   * returned paints set how the graph looks, whatever the superclass constructor sets up.
   */
  class VertexLineFormatter extends LineAndPointFormatter {

    private Paint lineStrokePaint;
    private Paint vertexFillPaint;
    private Paint circleStrokePaint;

    VertexLineFormatter() {
      super(R.color.graph_vertices, R.color.graph_vertices, null, null);
      // Stroke-only circle in the line color, drawn around each vertex by the renderer.
      circleStrokePaint = new Paint();
      circleStrokePaint.setColor(getResources().getColor(R.color.graph_line));
      circleStrokePaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_vertex_circle_stroke));
      circleStrokePaint.setStyle(Paint.Style.STROKE);
      circleStrokePaint.setAntiAlias(true);

      lineStrokePaint = new Paint();
      lineStrokePaint.setColor(getResources().getColor(R.color.graph_line));
      lineStrokePaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_line_width));
      lineStrokePaint.setStyle(Paint.Style.STROKE);
      lineStrokePaint.setAntiAlias(true);
      // BUTT caps stop the line exactly at its end points, so it does not run past the vertices.
      lineStrokePaint.setStrokeCap(Paint.Cap.BUTT);

      vertexFillPaint = new Paint();
      vertexFillPaint.setColor(getResources().getColor(R.color.graph_vertices));
      vertexFillPaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_vertex));
      vertexFillPaint.setAntiAlias(true);

    }

    /**
     * Both this method and getRendererClass name VertexLineRenderer, so the plot pairs this
     * formatter with the custom renderer.
     */
    @Override
    public SeriesRenderer getRendererInstance(XYPlot plot) {
      return new VertexLineRenderer(plot);
    }

    Paint getCirclePaint() {
      return circleStrokePaint;
    }

    @Override
    public Paint getLinePaint() {
      return this.lineStrokePaint;
    }

    @Override
    public Paint getVertexPaint() {
      return vertexFillPaint;
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
      return VertexLineRenderer.class;
    }


  }
}
