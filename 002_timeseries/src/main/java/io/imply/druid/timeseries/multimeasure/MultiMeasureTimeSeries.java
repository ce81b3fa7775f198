package io.imply.druid.timeseries.multimeasure;

import io.imply.druid.serde.utils.ImplyLongArrayList;
import io.imply.druid.timeseries.OnheapCategoricalDictionary;
import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;
import io.imply.druid.timeseries.categorical.CategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;
import io.imply.druid.timeseries.utils.ImplyDoubleArrayList;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.druid.collections.fastutil.DruidIntList;
import org.apache.druid.error.DruidException;
import org.apache.druid.java.util.common.NonnullPair;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class MultiMeasureTimeSeries
{
  /**
   * state maintained internally to keep track of all operations
   */
  private final AtomicReference<State> state;

  /**
   * Constructor to create a new instance of {@link MultiMeasureTimeSeries}
   *
   * @param onheapCategoricalDictionary dictionary to use for category dimension.
   * @param maxEntries                  maximum entries which can be present in the multi-measure time series object.
   */
  public MultiMeasureTimeSeries(
      final OnheapCategoricalDictionary onheapCategoricalDictionary,
      final int maxEntries
  )
  {
    this.state = new AtomicReference<>(new State(onheapCategoricalDictionary, maxEntries));
  }

  /**
   * Add a new entry to the multi-measure time series
   *
   * @param timestamp     the timestamp at which the entry is made
   * @param measureValues measure values for that timestamp as a Map of String to Object. String is the measure name
   *                      and Object is a number or a string
   */
  public void add(long timestamp, Map<String, Object> measureValues)
  {
    // State.add can return a new compacted State instead of changing the current one, so the
    // result must always be stored back. Otherwise the values added by a call that triggered
    // compaction are lost.
    final State currState = state.get();
    state.set(currState.add(timestamp, measureValues, true));
  }

  private void add(long timestamp, Map<String, Object> measureValues, boolean shouldCompact)
  {
    final State currState = state.get();
    state.set(currState.add(timestamp, measureValues, shouldCompact));
  }

  /**
   * Add a given simple timeseries into the multi-measure time series with the given measure name
   *
   * @param measureName               name to assign to the simple time series object when adding
   * @param simpleTimeSeriesContainer simple time series object to add
   */
  public void addSimpleTimeSeries(
      final String measureName,
      final SimpleTimeSeriesContainer simpleTimeSeriesContainer
  )
  {
    final State currState = state.get();
    // A null container adds nothing and does not trigger a compaction.
    if (simpleTimeSeriesContainer.isNull()) {
      return;
    }
    state.set(currState.add(measureName, simpleTimeSeriesContainer.getSimpleTimeSeries()));
  }

  /**
   * Add a given categorical timeseries into the multi-measure time series with the given measure name
   *
   * @param measureName                         name to assign to the categorical time series object when adding
   * @param serializableCategoricalTimeSeries   categorical time series object to add
   */
  public void addCategoricalTimeSeries(
      final String measureName,
      final SerializableCategoricalTimeSeries serializableCategoricalTimeSeries
  )
  {
    final State currState = state.get();
    if (serializableCategoricalTimeSeries == null) {
      return;
    }
    state.set(currState.add(measureName, serializableCategoricalTimeSeries));
  }

  /**
   * Add another {@link MultiMeasureTimeSeries} into the current timeseries. For all measures, the
   * resultant time series for a measure is the union of the time series for that measure in both {@link MultiMeasureTimeSeries}
   * objects
   *
   * @param multiMeasureTimeSeries {@link MultiMeasureTimeSeries} to add to this timeseries
   */
  public void addTimeSeries(MultiMeasureTimeSeries multiMeasureTimeSeries)
  {
    final State currState = state.get();
    // The other series' State is only read from. Merging always ends in a compaction, so the
    // stored State is replaced by a new one.
    state.set(currState.merge(multiMeasureTimeSeries.state.get()));
  }

  /**
   * Get the simple time series object for the specified measure name.
   * Returns a null type simple time series container in case either the measure name is not present
   * or there exists no time series data for that measure name.
   *
   * @param metricName measure name for which we need to read the time series for
   * @param maxEntries maximum entries which should be present in the simple time series object
   *
   * @return the simple time series container representing the time series for the measure name
   */
  public SimpleTimeSeriesContainer readSimpleTimeseries(final String metricName, final int maxEntries)
  {
    final State currState = state.get();
    // The snapshot is fixed at the current row count, so rows appended to this State later are not
    // read through it.
    final SnapshotMultiMeasureTimeSeries snapshotMultiMeasureTimeSeries = new SnapshotMultiMeasureTimeSeries(
        currState,
        currState.timestamps.size()
    );
    return snapshotMultiMeasureTimeSeries.readSimpleTimeseries(metricName, maxEntries);
  }

  /**
   * Get the categorical time series object for the specified measure name.
   * Returns null in case either the measure name is not present
   * or there exists no time series data for that measure name.
   *
   * @param metricName measure name for which we need to read the time series for
   * @param maxEntries maximum entries which should be present in the categorical time series object
   *
   * @return the categorical time series representing the time series for the measure name
   */
  @Nullable
  public SerializableCategoricalTimeSeries readCategoricalTimeseries(final String metricName, final int maxEntries)
  {
    final State currState = state.get();
    final SnapshotMultiMeasureTimeSeries snapshotMultiMeasureTimeSeries = new SnapshotMultiMeasureTimeSeries(
        currState,
        currState.timestamps.size()
    );
    return snapshotMultiMeasureTimeSeries.readCategoricalTimeseries(metricName, maxEntries);
  }

  /**
   * Convenient method to create a snapshot of the current time series object, limited to
   * its current size, which can be used to read data from.
   * This method doesn't compact the current timeseries object.
   *
   * @return the snapshot of current multi-measure timeseries data
   */
  public SnapshotMultiMeasureTimeSeries getMultiMeasureTimeSeriesForRead()
  {
    final State currState = state.get();
    return new SnapshotMultiMeasureTimeSeries(currState, currState.timestamps.size());
  }


  /**
   * Equality compares row layout. The same data held compacted and uncompacted may therefore
   * compare unequal.
   */
  @Override
  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    final MultiMeasureTimeSeries that = (MultiMeasureTimeSeries) object;
    return Objects.equals(state.get(), that.state.get());
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(state.get());
  }

  /**
   * Class representing the data of a measure in the {@link MultiMeasureTimeSeries} object.
   *
   * This class is not thread safe
   */
  public static class Timeseries
  {
    /**
     * bitmap to keep track of indices at which measure values are numeric
     */
    private final MutableRoaringBitmap numericalBitmap;
    /**
     * bitmap to keep track of indices at which measure values are categorical
     */
    private final MutableRoaringBitmap categoricalBitmap;
    /**
     * list to hold all category dictionary ids for this measure
     */
    private final DruidIntList categoryDictIds;
    /**
     * list to hold all numerical values for this measure
     */
    private final ImplyDoubleArrayList numericalValues;

    /**
     * Invariant: numericalValues holds one value per set bit of numericalBitmap, in ascending bit
     * order, so the k-th smallest set row index owns the k-th value. categoryDictIds pairs with
     * categoricalBitmap the same way. A measure can have a number and a string at the same row.
     */
    public Timeseries()
    {
      this.numericalBitmap = new MutableRoaringBitmap();
      this.categoricalBitmap = new MutableRoaringBitmap();
      this.categoryDictIds = new DruidIntList(1);
      this.numericalValues = new ImplyDoubleArrayList();
    }

    public MutableRoaringBitmap getNumericalBitmap()
    {
      return numericalBitmap;
    }

    public MutableRoaringBitmap getCategoricalBitmap()
    {
      return categoricalBitmap;
    }

    public DruidIntList getCategoryDictIds()
    {
      return categoryDictIds;
    }

    public ImplyDoubleArrayList getNumericalValues()
    {
      return numericalValues;
    }

    @Override
    public boolean equals(Object object)
    {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      final Timeseries that = (Timeseries) object;
      return Objects.equals(numericalBitmap, that.numericalBitmap)
             && Objects.equals(categoricalBitmap, that.categoricalBitmap)
             && Objects.equals(categoryDictIds, that.categoryDictIds)
             && Objects.equals(numericalValues, that.numericalValues);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(numericalBitmap, categoricalBitmap, categoryDictIds, numericalValues);
    }
  }

  /**
   * Each index of timestamps is a row. A measure has a value at a row only where one of its
   * bitmaps has that index set. Rows are kept in insertion order until compaction sorts them by
   * timestamp.
   */
  public static class State
  {
    /**
     * timestamps list to store the timestamps when multi-measure entries are added
     */
    private final ImplyLongArrayList timestamps;
    /**
     * string measures dictionary to store string dimension values encountered on entries
     */
    private final OnheapCategoricalDictionary stringMeasuresDictionary;
    /**
     * Map from measure name to the corresponding {@link Timeseries} object
     */
    private final Object2ObjectOpenHashMap<String, Timeseries> measureNameToTimeseries;
    /**
     * max entries which can be part of this time series object
     */
    private final int maxEntries;
    /**
     * Counts rows appended since this State was built. A State built by compaction starts at its
     * own row count.
     */
    private int bufferCounter;
    /**
     * Row count before the compaction that produced this State. It raises the auto-compaction
     * threshold above 1000 for large series.
     */
    private int prevTimeseriesSize;

    public State(
        final OnheapCategoricalDictionary onheapCategoricalDictionary,
        final int maxEntries
    )
    {
      this.maxEntries = maxEntries;
      this.timestamps = new ImplyLongArrayList();
      this.stringMeasuresDictionary = onheapCategoricalDictionary;
      this.measureNameToTimeseries = new Object2ObjectOpenHashMap<>();
      bufferCounter = 0;
      prevTimeseriesSize = 0;
    }

    public ImplyLongArrayList getTimestamps()
    {
      return timestamps;
    }

    public OnheapCategoricalDictionary getStringMeasuresDictionary()
    {
      return stringMeasuresDictionary;
    }

    public Object2ObjectOpenHashMap<String, Timeseries> getMeasureNameToTimeseries()
    {
      return measureNameToTimeseries;
    }

    /**
     * Compaction operation where we convert an internal {@link State} object to an
     * equivalent compacted {@link State} object.
     *
     * @param currState the current state object
     *
     * @return equivalent compacted {@link State} object
     */
    private State compact(final State currState)
    {
      // List.sort is stable, so rows with equal timestamps keep their insertion order after
      // sorting.
      final List<NonnullPair<Long, Integer>> sortedPairList = new ArrayList<>();
      for (int i = 0; i < currState.timestamps.size(); i++) {
        sortedPairList.add(new NonnullPair<>(currState.timestamps.getLong(i), i));
      }
      sortedPairList.sort(Comparator.comparingLong(pair -> pair.lhs));

      // Strings are re-interned into a fresh dictionary. Category ids can therefore differ after
      // compaction, and strings no longer referenced are dropped.
      OnheapCategoricalDictionary onheapCategoricalDictionary = new OnheapCategoricalDictionary(
          this.getStringMeasuresDictionary().getMaxEntries()
      );
      // Rebuilding with shouldCompact false folds consecutive equal-timestamp rows into one, as
      // long as no measure has two values of the same kind for that timestamp. A row with no
      // values produces an empty map and disappears.
      MultiMeasureTimeSeries compactedSeries = new MultiMeasureTimeSeries(onheapCategoricalDictionary, maxEntries);
      for (NonnullPair<Long, Integer> pair : sortedPairList) {
        long timestamp = pair.lhs;
        int index = pair.rhs;
        // Categorical and numeric values go in separate maps because one map keyed by measure name
        // cannot hold both kinds for the same measure.
        compactedSeries.add(timestamp, createMeasuresMap(index, true), false);
        compactedSeries.add(timestamp, createMeasuresMap(index, false), false);
      }
      // Example: 1500 rows compacted to 1200 gives prevTimeseriesSize 1500 and bufferCounter 1200.
      // Auto-compaction then resumes after 300 more appended rows.
      compactedSeries.state.get().prevTimeseriesSize = currState.timestamps.size();
      return compactedSeries.state.get();
    }

    private Map<String, Object> createMeasuresMap(int index, boolean isCategorical)
    {
      Map<String, Object> measureValues = new HashMap<>();
      for (final Object2ObjectMap.Entry<String, Timeseries> entry : measureNameToTimeseries.object2ObjectEntrySet()) {
        final String measureName = entry.getKey();
        final Timeseries measureTimeseries = entry.getValue();
        if (isCategorical && measureTimeseries.categoricalBitmap.contains(index)) {
          // rank counts set bits up to and including index. For bitmap {0, 3, 7} and index 7, rank
          // is 3, so the value sits at position 2.
          int dictIdIdx = measureTimeseries.categoricalBitmap.rank(index) - 1;
          measureValues.put(
              measureName,
              stringMeasuresDictionary.lookupId(measureTimeseries.categoryDictIds.getInt(dictIdIdx))
          );
        }

        if (!isCategorical && measureTimeseries.numericalBitmap.contains(index)) {
          int numIdx = measureTimeseries.numericalBitmap.rank(index) - 1;
          measureValues.put(measureName, measureTimeseries.numericalValues.getDouble(numIdx));
        }
      }
      return measureValues;
    }

    /**
     * This operation merges/incorporates the entries from another {@link State} into the current
     * {@link State}
     *
     * @param otherState the other {@link State} to incorporate the entries of
     *
     * @return returns the compacted {@link State} after the merge operation
     */
    public State merge(final State otherState)
    {
      // The other State's rows are appended after this State's rows without compacting. Strings
      // are looked up in the other dictionary and re-interned in this one. The single compaction
      // at the end sorts and folds the combined rows.
      for (int i = 0; i < otherState.timestamps.size(); i++) {
        final long timestamp = otherState.timestamps.getLong(i);
        add(timestamp, otherState.createMeasuresMap(i, false), false);
        add(timestamp, otherState.createMeasuresMap(i, true), false);
      }
      return compact(this);
    }

    /**
     * This operation mimics the "add" operation on a {@link State} where the "measureName" is specified
     * along with a simple time series instance.
     *
     * @param measureName      the measure name to use for the simple time series instance
     * @param simpleTimeSeries simple time series to incorporate into the current state
     *
     * @return returns the compacted {@link State} after the addition of the simple time series
     */
    public State add(
        final String measureName,
        final SimpleTimeSeries simpleTimeSeries
    )
    {
      // Timestamps and data points are read in parallel by index. Each point is added without
      // compaction, and one compaction runs at the end.
      final ImplyLongArrayList timestamps = simpleTimeSeries.getTimestamps();
      for (int i = 0; i < timestamps.size(); i++) {
        add(timestamps.getLong(i), measureName, simpleTimeSeries.getDataPoints().getDouble(i), false);
      }
      return compact(this);
    }

    /**
     * This operation mimics the "add" operation on a {@link State} where the "measureName" is specified
     * along with a {@link SerializableCategoricalTimeSeries} instance.
     *
     * @param measureName                       the measure name to use for the categorical time series instance
     * @param serializableCategoricalTimeSeries categorical time series to incorporate into the current state
     *
     * @return returns the compacted {@link State} after the addition of the categorical time series
     */
    public State add(
        final String measureName,
        final SerializableCategoricalTimeSeries serializableCategoricalTimeSeries
    )
    {
      // Source ids are resolved to strings through the source dictionary, then re-interned into
      // this State's dictionary by the String branch of add.
      final CategoricalDictionary serializableCategoricalTimeSeriesDictionary =
          serializableCategoricalTimeSeries.getDictionary();
      final CategoricalTimeSeries categoricalTimeSeries = serializableCategoricalTimeSeries.getTimeSeries();
      final ImplyLongArrayList timestamps = categoricalTimeSeries.getTimestamps();
      for (int i = 0; i < timestamps.size(); i++) {
        add(
            timestamps.getLong(i),
            measureName,
            serializableCategoricalTimeSeriesDictionary.lookupId(categoricalTimeSeries.getDictIds().getInt(i)),
            false
        );
      }
      return compact(this);
    }

    /**
     * This operation mimics the "add" operation on a {@link State} where there are multiple (String,Object)
     * pairs to add along with their timestamp
     *
     * @param timestamp     the timestamp at which the measures are added
     * @param measureValues measure values for that timestamp as a Map of String to Object. String is the measure name
     *                      and Object is a number or a string
     * @param shouldCompact flag used to indicate if an automatic compaction operation should be done or not
     *
     * @return returns the resulting {@link State} after the addition of the entries to the measures
     */
    private State add(long timestamp, Map<String, Object> measureValues, boolean shouldCompact)
    {
      // An empty map leaves the State unchanged and appends no row.
      State result = this;
      for (final Map.Entry<String, Object> entry : measureValues.entrySet()) {
        final String measureName = entry.getKey();
        final Object measureValue = entry.getValue();
        result = add(timestamp, measureName, measureValue, shouldCompact);
      }
      return result;
    }

    /**
     * This operation adds the given measure value for the measure against the given timestamp
     *
     * @param newTimestamp timestamp for the measure value at which it is added
     * @param measureName  name of the measure
     * @param measureValue measure value to add. This can be a number or a string
     *
     * @return returns the resulting {@link State} after the addition of the given value to the measure
     */
    public State add(long newTimestamp, String measureName, Object measureValue)
    {
      // Public adds may auto-compact and may return a different State than this one.
      return add(newTimestamp, measureName, measureValue, true);
    }

    private State add(long newTimestamp, String measureName, Object measureValue, boolean shouldCompact)
    {
      // With no rows yet, both values are -1, so currTimestampIndex + 1 addresses row 0.
      final int currTimestampIndex = timestamps.size() - 1;
      final long currTimestamp = currTimestampIndex >= 0 ? timestamps.getLong(currTimestampIndex) : -1;
      // flag to ensure that bitmap is appended at the right index
      AtomicBoolean isNewTimestamp = new AtomicBoolean(true);

      // The row decision is made inside compute, and a lambda cannot assign a local variable,
      // hence the AtomicBoolean holder.
      measureNameToTimeseries.compute(measureName, (measure, timeseries) -> {
        if (timeseries == null) {
          timeseries = new Timeseries();
        }
        if (measureValue instanceof Number) {
          timeseries.numericalValues.add(((Number) measureValue).doubleValue());
          // The last row is reused only when its timestamp matches and this measure has no numeric
          // value there yet. Anything else appends a new row. Example: 5→{a:1} then 5→{b:2} share
          // one row, but another 5→{a:3} appends a second row with timestamp 5. Earlier timestamps
          // are appended too and only sorted by compaction.
          if (currTimestamp == newTimestamp && !timeseries.numericalBitmap.contains(currTimestampIndex)) {
            isNewTimestamp.set(false);
          } else {
            isNewTimestamp.set(true);
          }
          // assuming monotonic increasing timestamps, the timestamp will always be the latest which has been added to
          // timestamps, so currTimestampIndex will point to that timestamp. If isNewTimestamp is true, then
          // the numericalBitmap should be set at currTimestampIndex + 1, else currTimestampIndex
          if (isNewTimestamp.get()) {
            timeseries.numericalBitmap.add(currTimestampIndex + 1);
          } else {
            timeseries.numericalBitmap.add(currTimestampIndex);
          }
        } else if (measureValue instanceof String) {
          // categorical value for the time series.
          // check if dictionary has this dim value as an entry. Add if not present
          int stringIndex = stringMeasuresDictionary.getOrComputeId((String) measureValue);
          timeseries.categoryDictIds.add(stringIndex);
          // Same rule as the numeric branch, but tracked on the categorical bitmap. A string and a
          // number for one measure can therefore share a row.
          if (currTimestamp == newTimestamp && !timeseries.categoricalBitmap.contains(currTimestampIndex)) {
            isNewTimestamp.set(false);
          } else {
            isNewTimestamp.set(true);
          }
          // assuming monotonic increasing timestamps, the timestamp will always be the latest which has been added to
          // timestamps, so currTimestampIndex will point to that timestamp. If isNewTimestamp is true, then
          // the categoricalBitmap should be set at currTimestampIndex + 1, else currTimestampIndex
          if (isNewTimestamp.get()) {
            timeseries.categoricalBitmap.add(currTimestampIndex + 1);
          } else {
            timeseries.categoricalBitmap.add(currTimestampIndex);
          }
        } else if (measureValue != null) {
          throw new IllegalArgumentException("Unsupported measure value type: " + measureValue.getClass());
        }
        return timeseries;
      });

      // The timestamp is appended only after the bitmap was set at currTimestampIndex + 1, keeping
      // the bit and its row aligned.
      if (isNewTimestamp.get()) {
        timestamps.add(newTimestamp);
        bufferCounter++;
      }

      // Exceeding maxEntries forces a compaction even when shouldCompact is false. Compaction can
      // fold duplicate timestamps back under the limit.
      if ((shouldCompact && bufferCounter >= Math.max(1000, prevTimeseriesSize)) || this.size() > maxEntries) {
        State result = compact(this);
        // The limit is checked on the compacted row count, so only rows that cannot be folded
        // raise this error.
        if (result.size() > maxEntries) {
          throw DruidException.forPersona(DruidException.Persona.USER)
                              .ofCategory(DruidException.Category.RUNTIME_FAILURE)
                              .build("Exceeded the max entries allowed [%d].", maxEntries);
        }
        // The compacted State is a new object and this State is left as it was, so the caller must
        // keep the returned one.
        return result;
      }

      return this;
    }

    /**
     * Row count, not the number of stored values.
     */
    private int size()
    {
      return timestamps.size();
    }

    /**
     * bufferCounter and prevTimeseriesSize are left out, so compaction bookkeeping does not affect
     * equality.
     */
    @Override
    public boolean equals(Object object)
    {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      final State state = (State) object;
      return maxEntries == state.maxEntries
             && Objects.equals(timestamps, state.timestamps)
             && Objects.equals(stringMeasuresDictionary, state.stringMeasuresDictionary)
             && Objects.equals(measureNameToTimeseries, state.measureNameToTimeseries);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(timestamps, stringMeasuresDictionary, measureNameToTimeseries, maxEntries);
    }
  }
}
