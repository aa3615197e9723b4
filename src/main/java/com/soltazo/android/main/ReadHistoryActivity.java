/*
 * Shows a user's reading statistics as a bar chart of totals, a 24-hour line chart and five text
 * tiles. onCreate styles both charts and then starts one background HTTP request. On the main
 * thread the response is parsed into three key/value lists (column, line, pie), which are stored
 * in fields and passed to the bar, line and tile builders in that order. A blank response, or one
 * with none of the three arrays, shows a toast and closes the screen.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.ChartDataBean;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.StringUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadHistoryActivity extends Activity {
	private BarChart barChart;
	private LineChart linechart;
	private ImageButton mBack;
	private TextView mInfoTv;
	/**
	 * Filled by parserChartData as a side effect and then set again from the parsed map; both
	 * assignments refer to the same list object.
	 */
	private List<ChartDataBean> columnDataList;
	private List<ChartDataBean> lineDataList;
	private List<ChartDataBean> pieDataList;
	/**
	 * Views that receive pie entries by position: pie entry i is written into picList.get(i).
	 */
	private List<TextView> picList;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_readhistory);
		mBack = (ImageButton) findViewById(R.id.menu_top_percenter_back);
		mInfoTv = (TextView) findViewById(R.id.infoTv);
		
		// The add order below, not the field names, decides placement: the first pie entry goes to
		// the view with id text3 and the third to the view with id text1.
		text3 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text1 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		picList = new ArrayList<TextView>();
		picList.add(text1);
		picList.add(text2);
		picList.add(text3);
		picList.add(text4);
		picList.add(text5);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				ReadHistoryActivity.this.finish();
			}
		}); 
		barChart = (BarChart) findViewById(R.id.chart);
		linechart = (LineChart) findViewById(R.id.linechart);
		
		// 设置柱状图
		barChart.setDescription("");  
        barChart.setHighlightEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
		barChart.setBackgroundColor(Color.WHITE);  //背景颜色
		barChart.setGridBackgroundColor(Color.WHITE);//网格背景色，当setDrawGridBackground(true)时生效
		barChart.setDrawBarShadow(false);//是否绘制阴影
		barChart.setDrawGridBackground(false);//是否绘制网格背景
		
		//设置Y坐标
		barChart.getAxisLeft().setDrawGridLines(false);
		barChart.getAxisRight().setDrawGridLines(false);
		
		// An empty no-data text keeps the chart blank until the response arrives, instead of
		// showing the library's default message.
		barChart.setNoDataText("");
		
		//设置X坐标
		XAxis xl = barChart.getXAxis();
        xl.setPosition(XAxisPosition.BOTTOM);
        xl.setAxisLineColor(Color.parseColor("#FFFFFF"));
        xl.setDrawGridLines(false);
        xl.setTextSize(14);
        
        //左右Y轴均不显示
        barChart.getAxisLeft().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
		
		//设置折线图
        linechart.getAxisLeft().setDrawGridLines(true);
        linechart.getAxisLeft().setGridColor(Color.parseColor("#F6DEBC"));
        linechart.getAxisLeft().setAxisLineColor(Color.parseColor("#F6DEBC"));
        linechart.getAxisLeft().setTextColor(Color.parseColor("#FFFFFF"));
        
        linechart.getAxisRight().setDrawGridLines(true);
        linechart.getAxisRight().setGridColor(Color.parseColor("#F6DEBC"));
        linechart.getAxisRight().setDrawLabels(false);//不绘制Y轴文字
        linechart.getAxisRight().setAxisLineColor(Color.parseColor("#F6DEBC"));
        
		linechart.setBackgroundColor(Color.WHITE);
		linechart.setGridBackgroundColor(Color.WHITE);
		linechart.setDrawGridBackground(true);//绘制网格背景
		linechart.setDescription("");
		linechart.setHighlightEnabled(false);
		linechart.setTouchEnabled(false);
		linechart.setDragEnabled(false);
		linechart.setScaleEnabled(false);
		linechart.setPinchZoom(false);
		
		XAxis xAxis = linechart.getXAxis();
        xAxis.setPosition(XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor("#F6DEBC"));
        xAxis.setGridColor(Color.parseColor("#F6DEBC"));
        xAxis.setDrawGridLines(true);
        xAxis.setTextSize(14);
        
		// The request runs on its own thread; the charts are filled on the main thread once the
		// response arrives or fails.
		getDate();
	}
	
	/**
	 * Only delegates to sendRequest.
	 */
	private void getDate() {
		sendRequest();
	}
	
	private void sendRequest() {
		// The HTTP call runs on a plain worker thread because Android forbids network access on
		// the main thread; runOnUiThread moves the result back because views and charts may only
		// be changed on the main thread.
		new Thread() {
			public void run() {
				// Whatever CommonCache.getUidUrlStr returns is appended after '?' as the query
				// string.
				final String result = CustomerHttpClient.get(URLConfig.user_read_chart + "?" + CommonCache.getUidUrlStr());
				runOnUiThread(new Runnable() {
					public void run() {
						if (StringUtil.isNotBlankAndEmpty(result)){
							Map<String, Object> map = parserChartData(result);
							// An empty map means the response held none of the three arrays or was
							// not a JSON object; both cases close the screen.
							if (map == null || map.size() <= 0){
								Toast.makeText(ReadHistoryActivity.this, "数据获取失败,请重试.", Toast.LENGTH_SHORT).show();
								finish();
							}else {
								// These unchecked casts hold because parserChartData stores only
								// List<ChartDataBean> under these keys. An absent key gives null,
								// and each builder treats null as no data.
								columnDataList = (List<ChartDataBean>) map.get("column");
								lineDataList = (List<ChartDataBean>) map.get("line");
								pieDataList = (List<ChartDataBean>) map.get("pie");
								generateDataBar(columnDataList);
								generateDataLine(lineDataList);
								generatePicData(pieDataList);
							}
						}else {
							Toast.makeText(ReadHistoryActivity.this, "数据获取失败,请重试.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Parses the optional arrays column, line and pie into lists of key/value beans and skips
	 * elements that are not objects; a missing key or value becomes an empty string through
	 * optString. Only the JSONObject constructor can throw here, so input that is not a JSON
	 * object yields an empty map, never null.
	 */
	private Map<String, Object> parserChartData(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (StringUtil.isNotBlankAndEmpty(result)){
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONArray jsonArray = jsonObject.optJSONArray("column");
				if (jsonArray != null){
					columnDataList = new ArrayList<ChartDataBean>();
					for (int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonColumn = jsonArray.optJSONObject(i);
						if (jsonColumn != null){
							ChartDataBean bean = new ChartDataBean();
							bean.setKey(jsonColumn.optString("key"));
							bean.setValue(jsonColumn.optString("value"));
							columnDataList.add(bean);
						}
					}
					map.put("column", columnDataList);
				}
				JSONArray jsonArray2 = jsonObject.optJSONArray("line");
				if (jsonArray2 != null){
					lineDataList = new ArrayList<ChartDataBean>();
					for (int i = 0; i < jsonArray2.length(); i++){
						JSONObject jsonColumn = jsonArray2.optJSONObject(i);
						if (jsonColumn != null){
							ChartDataBean bean = new ChartDataBean();
							bean.setKey(jsonColumn.optString("key"));
							bean.setValue(jsonColumn.optString("value"));
							lineDataList.add(bean);
						}
					}
					map.put("line", lineDataList);
				}
				JSONArray jsonArray3 = jsonObject.optJSONArray("pie");
				if (jsonArray3 != null){
					pieDataList = new ArrayList<ChartDataBean>();
					for (int i = 0; i < jsonArray3.length(); i++){
						JSONObject jsonColumn = jsonArray3.optJSONObject(i);
						if (jsonColumn != null){
							ChartDataBean bean = new ChartDataBean();
							bean.setKey(jsonColumn.optString("key"));
							bean.setValue(jsonColumn.optString("value"));
							pieDataList.add(bean);
						}
					}
					map.put("pie", pieDataList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Each entry's x-index is its list position, so entry 0 sits under the first label from
	 * getXData. Blank values are skipped and leave a gap at their index, and a non-integer value
	 * such as "3.5" makes Integer.parseInt throw NumberFormatException. A null or empty list shows
	 * 暂无数据 and clears the chart.
	 */
	private void generateDataBar(List<ChartDataBean> columnDataList2) {
		if (columnDataList2 != null && columnDataList2.size() > 0){
			ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
			for (int index = 0; index < columnDataList2.size()-1; index++){
				if (StringUtil.isNotBlankAndEmpty(columnDataList2.get(index).getValue())){
					int value = Integer.parseInt(columnDataList2.get(index).getValue());
					entries.add(new BarEntry(value, index));
				}
			}
			BarDataSet dataset = new BarDataSet(entries, "");
			dataset.setColors(ColorTemplate.VORDIPLOM_COLORS);
	        dataset.setHighLightColor(Color.parseColor("#21c0a4"));

	        dataset.setDrawValues(true);
	        dataset.setValueTextColor(Color.parseColor("#0F1B1A"));
	        dataset.setValueTextSize(13f);
	        dataset.setBarSpacePercent(40f);
	        ArrayList<BarDataSet> datasets = new ArrayList<BarDataSet>();
	        datasets.add(dataset);
			// Labels and entries pair by index, so for example entry index 2 is drawn above 天数.
			BarData data = new BarData(getXData(), datasets);
			barChart.setData(data);
			barChart.getLegend().setEnabled(false);//关闭图例
			// notifyDataSetChanged recomputes the chart's ranges from the new data, and invalidate
			// then redraws it.
			barChart.notifyDataSetChanged();
			barChart.invalidate();
			// The info text is the fifth column entry's value, rendered as HTML.
			mInfoTv.setText(Html.fromHtml(columnDataList2.get(4).getValue()));
		}else {
			mInfoTv.setText("暂无数据");
			barChart.clear();
		}
	}
	
	/**
	 * Writes each pie entry as its key and value on two lines into the tile at the same position;
	 * a null or empty list leaves the tiles unchanged.
	 */
	private void generatePicData(List<ChartDataBean> pieDataList2) {
		if (pieDataList2 != null && pieDataList2.size() > 0){
			for (int i = 0; i < pieDataList2.size(); i++){
				picList.get(i).setText(pieDataList2.get(i).getKey()+"\n"+pieDataList2.get(i).getValue());
			}
		}
	}

	/**
	 * Works like generateDataBar but parses floats, so "2.5" is accepted. Entry index i is hour
	 * slot i and is drawn above the label i:00. A null or empty list clears the chart.
	 */
	private void generateDataLine(List<ChartDataBean> lineDataList2) {
		if (lineDataList2 != null && lineDataList2.size() > 0){
			ArrayList<Entry> entries = new ArrayList<Entry>();
			for (int index = 0; index < lineDataList2.size() - 1; index++){
				if (StringUtil.isNotBlankAndEmpty(lineDataList2.get(index).getValue())){
					float value = Float.parseFloat(lineDataList2.get(index).getValue());
					entries.add(new Entry(value, index));
				}
			}
			LineDataSet lineDataSet = new LineDataSet(entries,"");
			
			lineDataSet.setColor(Color.parseColor("#F6DEBC"));  
			lineDataSet.setHighLightColor(Color.parseColor("#F6DEBC"));
			lineDataSet.setDrawCircles(false);
			lineDataSet.setDrawFilled(true);//线下填充
			lineDataSet.setFillColor(Color.parseColor("#F6DEBC"));
			
			lineDataSet.setDrawValues(false);
			lineDataSet.setValueTextColor(Color.parseColor("#0F1B1A"));
			lineDataSet.setValueTextSize(13f);
			
			ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();
			lineDataSets.add(lineDataSet);

			LineData lineData = new LineData(getXLineData(),lineDataSets);
			linechart.setData(lineData);
			linechart.getLegend().setEnabled(false);//关闭图例
			linechart.notifyDataSetChanged();
			linechart.invalidate();
		}else {
			linechart.clear();
		}
	}

	/**
	 * Fixed category labels for the bar chart, in the same order as the bar entries' indexes.
	 */
	private ArrayList<String> getXData(){
		ArrayList<String> m = new ArrayList<String>(4);
		m.add("读过");
		m.add("读完");
	    m.add("天数");
		m.add("小时");
		return m;
	}
	
	/**
	 * Builds 24 hourly labels: index 0 gives 0:00 and index 23 gives 23:00.
	 */
	private ArrayList<String> getXLineData(){
		ArrayList<String> m = new ArrayList<String>(24);
		for (int i = 0; i < 24; i++){
			m.add(i + ":00");
		}
		return m;
	}
	
}
