/*
 * Renders lists, arrays, beans, maps and JMX open data as plain-text tables with dashed separator
 * lines. Each public entry point turns its input into rows of strings and takes each column's
 * width from its longest cell. It then builds a String.format pattern such as "| %1$-10s |" from
 * those widths and writes a separator line after every row. The list-of-object variants find their
 * columns by reflecting on the getters of the first element and then read every element through
 * those same accessors. The bean formatter flattens into a sorted map and reuses the map
 * formatter, and the TabularData formatter calls the CompositeData formatter once per row. A null
 * input gives "NULL" and an empty one gives "EMPTY" or "EMPTY LIST" instead of a table.
 */
package com.taobao.tomcat.monitor.framework.util;

import com.taobao.tomcat.monitor.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Every method is static and builds its text in a local StringBuilder, so no state is shared
 * between calls.
 */
public class HelpFormatter {
    /**
     * Prints a two-column table: a 1-based row number in a four-wide cell, then each element's
     * toString left-aligned.
     */
    public static String format(List<?> columns) {
        if (columns == null) {
            return "NULL";
        }
        if (columns.isEmpty()) {
            return "EMPTY";
        }
        // The value column is as wide as the longest element text; each element's toString is
        // called again when its row is printed.
        int columeMax = 0;
        for (Object column : columns) {
            int tmp = column.toString().length();
            if (tmp > columeMax) {
                columeMax = tmp;
            }
        }
        // With elements "ab" and "hello", columeMax is 5, so lineSize is 1+4+1+5+1 = 12 and the
        // row "|1   |ab   |" is also 12 characters.
        int lineSize = 1 + 4 + 1 + columeMax + 1;
        String formateStr = "|%1$-4s|%2$-" + columeMax + "s|";
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < lineSize; i++) {
            content.append("-");
        }
        content.append("\n");
        int index = 1;
        for (Object column : columns) {
            String row = String.format(formateStr, index, column.toString());
            content.append(row);
            content.append("\n");
            for (int i = 0; i < lineSize; i++) {
                content.append("-");
            }
            content.append("\n");
            index++;
        }
        return content.toString();
    }

    /**
     * Wraps the array as a list so it gets the same numbered layout.
     */
    public static String format(Object[] columns) {
        return format(Arrays.asList(columns));
    }

    /**
     * Expects fields and fieldGetMethods to have the same order and length, because row 0 holds
     * the headers and each later row holds one getter result per header.
     */
    private static String formatPojoObjectList(List<?> objList,
            List<String> fields, List<Method> fieldGetMethods) {
        // 这里进行二维化转换
        String[][] objStrs = new String[objList.size() + 1][fieldGetMethods.size()];
        int pos = 0;
        for (String column : fields) {
            objStrs[0][pos++] = column;
        }
        // Row i holds element i-1. A null result prints as "null", and any failure while invoking
        // the getter prints as "exception" rather than aborting the table.
        for (int i = 1; i < objList.size() + 1; i++) {
            Object obj = objList.get(i - 1);
            for (int j = 0; j < fieldGetMethods.size(); j++) {
                Method getMethod = fieldGetMethods.get(j);
                String value = null;
                try {
                    Object ret = getMethod.invoke(obj);
                    if (ret == null) {
                        value = "null";
                    } else {
                        value = ret.toString();
                    }
                }catch (Exception e) {
                    // 如果执行错误
                    value = "exception";
                }
                objStrs[i][j] = value;
            }
        }
        // 最后将其二维化打印
        // 计算出其最宽字段
        int[] lengthOfEachColumn = new int[fieldGetMethods.size()];
        // A column's width is the longest string among its header and all of its values.
        for (int i = 0; i < fieldGetMethods.size(); i++) {
            for (int j = 0; j < objList.size() + 1; j++) {
                if (lengthOfEachColumn[i] < objStrs[j][i].length()) {
                    lengthOfEachColumn[i] = objStrs[j][i].length();
                }
            }
        }
        // 构建格式化串并开始格式化
        int index = 1;
        int linepadding = 0;
        StringBuilder formatStrBuilder = new StringBuilder();
        formatStrBuilder.append("|");
        for (int i = 0; i < lengthOfEachColumn.length; i++) {
            formatStrBuilder.append(" %").append(index).append("$-")
                    .append(lengthOfEachColumn[i]).append("s |");
            index++;
            // Each cell costs two padding characters, its width and a closing bar; the final +1
            // adds the leading bar. For widths 10 and 3 that gives 13+6+1 = 20, the length of "|
            // %1$-10s | %2$-3s |" once filled.
            linepadding = linepadding + 2 + lengthOfEachColumn[i] + 1;
        }
        linepadding += 1;
        String formateStr = formatStrBuilder.toString();
        StringBuilder content = new StringBuilder();
        // Separators are as long as the row text.
        char[] splitLine = new char[linepadding];
        Arrays.fill(splitLine, '-');
        content.append(splitLine);
        content.append('\n');
        for (int i = 0; i < objList.size() + 1; i++) {
            // The cast passes the String[] as the varargs array itself, so each string fills one
            // %n$ slot.
            content.append(String.format(formateStr, (Object[]) objStrs[i]));
            content.append('\n');
            content.append(splitLine);
            content.append('\n');
        }
        return content.toString();
    }
    
    /**
     * Uses the caller's field names as headers and in that order. "name" becomes "Name", and
     * getName is tried before isName.
     */
    public static String formatPojoObjectList(List<?> objList, String[] fields) {
        if(objList == null || fields == null || fields.length == 0) {
            return "NULL";
        }
        if (objList.size() == 0) {
            return "EMPTY LIST";
        }
        List<Method> fieldGetMethods = new ArrayList<Method>(fields.length);
        // Accessors are looked up on the first element's class only and then invoked on every
        // element.
        Object obj = objList.get(0);
        for(String field: fields) {
            // 获取其PREFIX，判断其是大写还是小写
            String TFieldName = field;
            char cLetter = field.charAt(0);
            if (cLetter >= 'a' && cLetter <= 'z') {
                cLetter -= 32;
                TFieldName = cLetter + field.substring(1);
            }
            Method getMethod = null;
            try {
                getMethod = obj.getClass().getMethod("get" + TFieldName);
            } catch (Exception e) {
                try {
                    getMethod = obj.getClass().getMethod("is" + TFieldName);
                }catch (Exception ePrime) {
                    // If a field has neither a get nor an is accessor, the whole call fails rather
                    // than printing a partial table.
                    throw new RuntimeException("can not find get/is method!", ePrime);
                }
            }
            fieldGetMethods.add(getMethod);
        }
        return formatPojoObjectList(objList, Arrays.asList(fields), fieldGetMethods);
    }
    
 // 如果是对象的List,那么我们需要将其属性都迭代出来
    public static String formatPojoObjectList(List<?> objList) {
        // check obj list
        if (objList == null) {
            return "NULL";
        }
        if (objList.size() == 0) {
            return "EMPTY LIST";
        }
        // Uses as columns every public no-prefix-only get* or is* method of the first element,
        // except those declared by Object, such as getClass.
        List<Method> fieldGetMethods = new LinkedList<Method>();
        List<String> fields = new ArrayList<String>();
        Object obj = objList.get(0);
        for (Method method : obj.getClass().getMethods()) {
            // 说明其为自身方法
            if (method.getDeclaringClass().equals(Object.class)) {
                continue;
            }
            String methodName = method.getName();
            int length = methodName.length();
            // The length check excludes methods named exactly "get" or "is", which would give an
            // empty header.
            if (length > "get".length() && methodName.startsWith("get")) {
                // 非自身方法的get方法
                fieldGetMethods.add(method);
                String field = methodName.substring("get".length());
                fields.add(field);
            }
            if (length > "is".length() && methodName.startsWith("is")) {
                // 非自身方法的is方法
                fieldGetMethods.add(method);
                String field = methodName.substring("is".length());
                fields.add(field);
            }
        }
        // Without any qualifying accessor there are no columns, so the result is "NULL" instead of
        // an empty table.
        if (fieldGetMethods.isEmpty()) {
            return "NULL";
        }
        // Class.getMethods returns methods in no particular order, so they are sorted by name. As
        // a result all get* columns come before is* columns, because "get" sorts before "is".
        Collections.sort(fieldGetMethods, new Comparator<Method>() {
            @Override
            public int compare(Method method1, Method method2) {
                String thisValue = method1.getName();
                String anotherValue = method2.getName();
                return thisValue.compareTo(anotherValue);
            }
        });
        // 表头与排序后的方法顺序保持一致
        fields.clear();
        // The headers are rebuilt from the sorted list so that they stay aligned with the getters:
        // "getName" gives "Name" and "isActive" gives "Active".
        for (Method method : fieldGetMethods) {
            String methodName = method.getName();
            fields.add(methodName.substring(methodName.startsWith("get") ? "get".length() : "is".length()));
        }
        return formatPojoObjectList(objList, fields,
                fieldGetMethods);
    }
    
 // 对对像List进行格式化
    public static String formatObjectList(List<?> objList) {
        // check obj list
        if (objList == null) {
            return "NULL";
        }
        if (objList.size() == 0) {
            return "EMPTY LIST";
        }
        // Maps each field name to its column width. A LinkedHashMap keeps the order in which
        // getters were found, and that order sets the header order and the order of each row's
        // values.
        Map<String, Integer> fieldNameColumnLengthMap = new LinkedHashMap<String, Integer>();
        Object obj = objList.get(0);
        for (Method method : obj.getClass().getMethods()) {
            String methodName = method.getName();
            // 获取类的方法中所有以get开头的方法
            if (!methodName.startsWith("get")
                    || methodName.length() <= "get".length()) {
                continue;
            }
            try {
                // 将方法名转换为成员变量名
                char firstLetter = methodName.charAt("get".length());
                // Lowers the letter after "get" by 32 ("getName" becomes "name"). The test only
                // checks for a value up to 'Z', so an already lowercase letter is kept.
                if (firstLetter <= 'Z') {
                    firstLetter += 32;
                }
                String fieldName = firstLetter
                        + methodName.substring("get".length() + 1,
                                methodName.length());
                // 通过反射获取对应的成员变量
                try {
                    // getDeclaredField searches only the element's own class, so a getter whose
                    // field is inherited or has another name adds no column.
                    obj.getClass().getDeclaredField(fieldName);
                } catch (Exception e) {
                    continue;
                }
                // 一般成员变量名的长度作为列宽
                fieldNameColumnLengthMap.put(fieldName, fieldName.length());
                // The width starts at the field name's length and grows to the longest getter
                // result across all elements. A getter that throws or returns null counts as seven
                // characters, the length of "unknown".
                for (Object ele : objList) {
                    method.setAccessible(true);
                    int len = "unknown".length();
                    try {
                        len = method.invoke(ele).toString().length();
                    } catch (Exception e) {
                        // eat exception
                    }
                    // 如果成员变量值的长度大于列宽，用成员变量值格式化
                    if (len > fieldNameColumnLengthMap.get(fieldName)) {
                        fieldNameColumnLengthMap.put(fieldName, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder formatStrBuilder = new StringBuilder();
        formatStrBuilder.append("|");
        int index = 1;
        int linepadding = 0;
        // 生成格式化字符串
        for (String fieldName : fieldNameColumnLengthMap.keySet()) {
            formatStrBuilder.append(" %").append(index).append("$-")
                    .append(fieldNameColumnLengthMap.get(fieldName)).append("s |");

            index++;
            linepadding = linepadding + 2 + fieldNameColumnLengthMap.get(fieldName) + 1;
        }
        // 字符串边线长度
        linepadding += 1;
        String formateStr = formatStrBuilder.toString();
        StringBuilder content = new StringBuilder();

        // 打印边线
        for (int i = 0; i < linepadding; i++) {
            content.append("-");
        }
        content.append("\n");

        // 打印表头
        content.append(String
                .format(formateStr, fieldNameColumnLengthMap.keySet().toArray()));
        content.append("\n");

        // 打印边线
        for (int i = 0; i < linepadding; i++) {
            content.append("-");
        }
        content.append("\n");

        // 打印列
        for (Object ele : objList) {
            List<String> fieldValues = new ArrayList<String>();
            for (String fieldName : fieldNameColumnLengthMap.keySet()) {
                try {
                    // Each cell reads the field directly rather than through the getter. A null
                    // value, a missing field or an access failure prints "Unknown".
                    Field field = ele.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    fieldValues.add(field.get(ele).toString());
                } catch (Exception e) {
                    // eat exception
                    fieldValues.add("Unknown");
                }
            }
            content.append(String.format(formateStr,
                    fieldValues.toArray()));
            content.append("\n");
            // 打印边线
            for (int i = 0; i < linepadding; i++) {
                content.append("-");
            }
            content.append("\n");
            fieldValues.clear();
        }

        return content.toString();
    }

    /**
     * Prints the bean as key/value rows with no title row.
     */
    public static String format(Object obj) {
        return format(obj, null);
    }
    
    // 对pojo进行格式化输出
    public static String format(Object bean, Object head) {
        if (bean == null) {
            return "NULL";
        }
        // A TreeMap sorts the rows alphabetically by field name, whatever order getMethods
        // returns.
        Map<String, String> beanMap = new TreeMap<String, String>();
        for (Method method : bean.getClass().getMethods()) {
            String methodName = method.getName();
            // 获取类的方法中所有以get开头的方法
            if (!methodName.startsWith("get")
                    || methodName.length() <= "get".length()) {
                continue;
            }
            try {
                // 将方法名转换为成员变量名
                char firstLetter = methodName.charAt("get".length());
                if (firstLetter <= 'Z') {
                    firstLetter += 32;
                }
                String fieldName = firstLetter
                        + methodName.substring("get".length() + 1,
                                methodName.length());
                // 通过反射获取对应的成员变量
                try {
                    // As in formatObjectList, a getter counts only if a field with the derived
                    // name is declared in the bean's own class.
                    bean.getClass().getDeclaredField(fieldName);
                } catch (Exception e) {
                    continue;
                }
                Object value = method.invoke(bean);
                // A getter that returns null shows "NULL". A getter that throws leaves its field
                // out of the map completely.
                String valueStr = value == null ? "NULL" : value.toString();
                beanMap.put(fieldName, valueStr);
            } catch (Exception e) {
                // eat exception
            }
        }
        // The bean formatter adds no layout of its own; it reuses the map formatter, so the
        // optional head spans both columns.
        return format(beanMap, head);
    }

    /**
     * Prints the map with no title row.
     */
    public static String format(Map<?, ?> args) {
        return format(args, null);
    }
    
    // 传入任意类型Map，格式化为两列
    public static String format(Map<?, ?> args, Object head) {
        // An empty map still gives a table: two separator lines of length 7, with no rows between
        // them.
        if (args == null) {
            return "NULL";
        }
        // The key and value columns are sized separately, from their longest texts.
        int keyMaxLen = 0;
        int valueMaxLen = 0;
        // 求第一列和第二列的最大列宽
        for (Map.Entry<?, ?> entry : args.entrySet()) {
            int tempLen = entry.getKey().toString().length();
            if (tempLen > keyMaxLen) {
                keyMaxLen = tempLen;
            }
            // An array is measured as it is printed below, joined as "[a, b]".
            tempLen = (entry.getValue() instanceof Object[] ? Arrays.toString((Object[]) entry.getValue())
                    : entry.getValue().toString()).length();
            if (tempLen > valueMaxLen) {
                valueMaxLen = tempLen;
            }
        }

        // 产生线长度
        int lineSize = 1 + 1 + keyMaxLen + 3 + valueMaxLen + 1 + 1;
        // 构造格式化串
        String formateStr = "| %1$-" + keyMaxLen + "s | %2$-" + valueMaxLen
                + "s |";
        // With keyMaxLen 4 and valueMaxLen 6, lineSize is 1+1+4+3+6+1+1 = 17, which equals the
        // length of a row "| key  | value  |".
        StringBuilder content = new StringBuilder();
        // 打印第一行线
        for (int i = 0; i < lineSize; i++) {
            content.append("-");
        }
        content.append("\n");
        // 如果不为空说明其有自己的表头，否则说明没有表头
        if(head != null) {
            // 首先一个表头，然后一个线
            String headFormat = "| %1$-" + (keyMaxLen + 3 + valueMaxLen) + "s |";
            content.append(String.format(headFormat, head.toString()));
            content.append("\n");
            // 打印边线
            for (int i = 0; i < lineSize; i++) {
                content.append("-");
            }
            content.append("\n");
        }
        String row = null;
        // Rows follow the map's own iteration order. A non-array value is handed to %s as it is,
        // so its formatted text is what was measured above.
        for (Map.Entry<?, ?> entry : args.entrySet()) {
            // 如果类型为Object[]
            if (entry.getValue() instanceof Object[]) {
               // Arrays are joined as "[a, b]", an empty one as "[]".
               StringBuilder sb = new StringBuilder("[");
               for(Object obj: (Object[])entry.getValue()) {
                   sb.append(obj.toString()).append(", ");
               }
               // 去掉多余的", "
               if (sb.length() > 1) {
                   sb.setLength(sb.length() - 2);
               }
               sb.append("]");
               row = String.format(formateStr, entry.getKey(), sb.toString());
            }
            // 其他类型
            else {
                row = String.format(formateStr, entry.getKey(),
                        entry.getValue());
            }
            content.append(row);
            content.append("\n");
            // 打印边线
            for (int i = 0; i < lineSize; i++) {
                content.append("-");
            }
            content.append("\n");
        }
        return content.toString();
    }

    /**
     * Same as the four-argument form, with rows left in the order TabularData.values() returns
     * them.
     */
    public static String format(TabularData tabularData,int column,CompositeDataViewCallback callback) {
        return format(tabularData, column, callback,null);
    }
    
    
    /**
     * Stacks one CompositeData block per row into a single table. Column is the default cell
     * width, and the callback can override widths, choose keys and transform values.
     */
    public static String format(TabularData tabularData,int column,CompositeDataViewCallback callback,Comparator<Object> sorter){

        if (tabularData == null) {
            return "NULL";
        }
        if (tabularData.size() == 0) {
            return "EMPTY";
        }

        StringBuilder content = new StringBuilder();
        boolean head = true;

        // The values are copied into a list so they can be sorted. The comparator receives the
        // CompositeData rows themselves.
        List<Object> cdList = new ArrayList<Object>(tabularData.values());
        
        // 排序
        if(sorter != null){
            Collections.sort(cdList,sorter);
        }
        
        for(Object cd : cdList){
            CompositeData compositeData = (CompositeData)cd;
            
            // Only the first row prints the top line and the header. Later rows add just their
            // value line and separator, so together they read as one table.
            if(head){
                content.append(format(compositeData, column,true,true,callback));
                head = false;
            }else{
                content.append(format(compositeData, column,false,false,callback));
            }
        }
        
        return content.toString();
    }
    
    
    /**
     * Prints one CompositeData as a row of centred cells. The flags decide whether the top
     * separator and the key header row appear above the values.
     */
    public static String format(CompositeData compositeData, int column,boolean outputKey, boolean outputWholeHead, CompositeDataViewCallback callback) {

        if (compositeData == null) {
            return "NULL";
        }

        // When the callback provides keys, their count replaces the type's key count, so only
        // those keys print and in that order.
        int size = compositeData.getCompositeType().keySet().size();
        
        if(callback != null &&  callback.keys() != null){
            size = callback.keys().length;
        }
        
        StringBuilder formate = new StringBuilder();
        formate.append("|");
        // The placeholders carry no width, because each cell is already centred to its width
        // before formatting.
        for (int i = 1; i < size + 1; i++) {
            formate.append("%").append(i).append("$s|");
        }

        String formatePattern = formate.toString();
        StringBuilder content = new StringBuilder();

        List<String> keyList = new ArrayList<String>(size);
        if (callback != null && callback.keys() != null) {
            Collections.addAll(keyList, callback.keys());
        } else {
            for (String key : compositeData.getCompositeType().keySet()) {
                keyList.add(key);
            }
        }

        // 计算其需要的长度
        int lineSize = 1;
        // Each cell adds its width plus one bar to the single leading bar. With three keys at the
        // default width 10, lineSize is 1+3*11 = 34.
        for(String key : keyList){
            if(callback != null && callback.column(key) > 0){
                lineSize = lineSize + callback.column(key) + 1;
            }else{
                lineSize = lineSize + column + 1;
            }
        }

        // The top separator is printed only when outputWholeHead is set, so the stacked rows in
        // the TabularData form share a single top line.
        if(outputWholeHead){
            // 打印第一行线
            for (int i = 0; i < lineSize; i++) {
                content.append("-");
            }
            content.append("\n");
        }
        
        
        // The header cells use the same per-key widths as the value cells below, so the columns
        // line up.
        if(outputKey){
            List<String> keyLabelList = new ArrayList<String>();
            for(String key : keyList){
                // 处理一下column
                int adjustColumn = column;
                if(null != callback){
                    adjustColumn = callback.column(key) > 0 ? callback.column(key) : column;
                }
                String label = StringUtils.center(key, adjustColumn);
                keyLabelList.add(label);
            }
            String tableName = String.format(formatePattern, keyLabelList.toArray(new Object[keyLabelList.size()]));
            content.append(tableName).append("\n");
            
            // 打印边线
            for (int i = 0; i < lineSize; i++) {
                content.append("-");
            }
            content.append("\n");
        }

        List<String> valueLabelList = new ArrayList<String>(size);
        // 打印列值
        for (String key : keyList) {

            // Keys chosen by the callback are read straight from the CompositeData; the callback
            // then gets a chance to transform each value.
            Object value = compositeData.get(key);

            // 处理一下column
            int adjustColumn = column;

            if (null != callback) {
                value = callback.process(key, value);
                adjustColumn = callback.column(key) > 0 ? callback.column(key) : column;
            }

            // A value that is null, whether from the data or from the callback, prints as an empty
            // cell.
            String label = value != null ? value.toString() : "";

            label = StringUtils.center(label, adjustColumn);
            valueLabelList.add(label);
        }

        String row = String.format(formatePattern, valueLabelList.toArray(new Object[valueLabelList.size()]));
        content.append(row).append("\n");

        // 打印边线
        for (int i = 0; i < lineSize; i++) {
            content.append("-");
        }
        content.append("\n");

        return content.toString();
    }
    
    
    /**
     * Lets callers tailor the CompositeData output. process is called once per printed cell,
     * column gives a width where a positive value overrides the default, and keys gives the
     * printed keys and their order.
     */
    public static interface CompositeDataViewCallback{
        /**
         * *call by line*<br>
         * 后端数据处理,可以进行数据转换等操作<br>
         * @param field        字段名称
         * @param value        字段内容
         * @return 处理后的内容
         */
        public Object process(String field,Object value);
        
        /**
         * 返回字段打印的长度,如果返回值小于等于0,表示采用默认模式,否则,采用返回长度的输出<br>
         */
        public int column(String field);
        
        /**
         * 如果返回值不为空的话,返回的keys表示了要输出的keys及其顺序<br>
         */
        public String[] keys();
    }
}
