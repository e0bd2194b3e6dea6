/*
 * Draws a line chart of API call counts for the last 30 days, today included, when the card's data
 * is first created. The x axis labels and the three series are computed separately but use the
 * same date arithmetic, so index k of every series lines up with the k-th date label. Each series
 * reads one daily count per date from the mc_api_statistics entity, filtered by series name and
 * day. A day without a record is counted as 0.
 */
package kd.bos.mc.card;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.GradientItem;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserStatisticsCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PointLineChart customchart = this.getControl("handlechart");
        // Starts from an empty chart before the axes and series are added.
        customchart.clearData();
        createAxis(customchart);
        setLine(customchart);
        customchart.setShowTooltip(true);
        customchart.setMargin(Position.right, "50px");
        customchart.setMargin(Position.top, "30px");
    }

    private void createAxis(PointLineChart customchart) {
        //x轴设置
        Axis xAxis = customchart.createXAxis("日期", AxisType.category);
        List<String> categorys = new ArrayList<>(30);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        // Counts down from 29 to 0 so the labels run oldest first; today, at i = 0, is the last of
        // the 30 entries.
        for (int i = 29; i >= 0; i--) {
            // Subtracts whole 24-hour blocks in milliseconds, so i = 1 gives the date one day
            // before now.
            String date = dateFormat.format(now.getTime() - (1000L * 60 * 60 * 24 * i));
            categorys.add(date);
        }
        xAxis.setCategorys(categorys);
        xAxis.setPosition(Position.bottom);
        xAxis.setPropValue("nameLocation", "end");
        Map<String, Object> xAxisTick = new HashMap<>();
        xAxisTick.put("interval", 0);
        xAxisTick.put("show", Boolean.FALSE);
        xAxis.setPropValue("axisTick", xAxisTick);
        // Both axes get the same grey axis line through setLineColor.
        setLineColor(xAxis);

        //y轴设置
        Axis yAxis = customchart.createYAxis("次数", AxisType.value);
        //YAxis控制刻度线显示
        Map<String, Object> yAxisTick = new HashMap<>();
        yAxisTick.put("show", Boolean.FALSE);
        yAxis.setPropValue("axisTick", yAxisTick);
        //YAxis控制刻度网格线显示
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        // Grid lines are dotted and light grey, while tick marks on both axes are hidden.
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis);

    }

    private void setLine(PointLineChart customchart) {
        // Only the login series gets a gradient area fill; the other two series are drawn as plain
        // coloured lines.
        LineSeries loginSeries = customchart.createSeries("登录接口");
        //设置series 颜色渐变
        List<GradientItem> items = new ArrayList<>();
        GradientItem item1 = new GradientItem();
        item1.setOffset(0);
        item1.setColor("#2BBFC1");
        items.add(item1);
        GradientItem item2 = new GradientItem();
        item2.setOffset(1);
        item2.setColor("#d6f3f2");
        items.add(item2);
        // The area fill blends between the two colour stops at offsets 0 and 1.
        loginSeries.setAreaColor(0, 0, 0, 1, items);
        loginSeries.setItemColor("#39bdb9");
        // The names passed to getData must match the name values stored in mc_api_statistics, such
        // as CosmicLogin.
        loginSeries.setData(getData("CosmicLogin"));

        LineSeries licenseSeries = customchart.createSeries("许可接口");
        licenseSeries.setItemColor("#ff0000");
        licenseSeries.setData(getData("License"));

        LineSeries othersSeries = customchart.createSeries("其他接口");
        othersSeries.setItemColor("#ffcc00");
        othersSeries.setData(getData("Others"));
    }

    /**
     * Runs one query per day, which is 30 per series and 90 per chart. For i from 1 to 30 the date
     * is 30 - i days before now. So i = 1 fills data[0] with the count from 29 days ago, matching
     * the first x label, and i = 30 fills data[29] with today's count.
     */
    private Integer[] getData(String name) {
        Integer[] data = new Integer[30];
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        try {
            for (int i = 1; i <= 30; ++i) {
                String date = dateFormat.format((now.getTime()) - ((30 - i) * (1000L * 60 * 60 * 24)));
                DynamicObject apiLog = QueryServiceHelper.queryOne("mc_api_statistics", "times",
                        new QFilter[]{new QFilter("name", "=", name),
                                new QFilter("date", "=", date)});
                // A day with no statistics row counts as 0, so the line has a point for every
                // date.
                if (Objects.isNull(apiLog)) {
                    data[i - 1] = 0;
                } else {
                    data[i - 1] = apiLog.getInt("times");
                }
            }
        } catch (Exception e) {
            // 此处不做异常处理，直接让数据为空即可
        }
        // After an exception, counts already read are kept and the slots for days not yet reached
        // stay null.
        return data;
    }

    private void setLineColor(Axis axix) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
