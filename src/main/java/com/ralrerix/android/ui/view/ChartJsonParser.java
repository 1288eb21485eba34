/*
 * Parses a chart description read as JSON from one input stream and fills two targets: the
 * controller's render state and this object's own metadata fields. parseStream hands the stream to
 * parseGraph, which holds the render state's drawLock while it reads the top-level keys. Along the
 * way, readUnits, readUnit, readInstructions and readInstruction build the frames and their
 * instruction items, readFormats and readFormat build styles, and readAreas builds the
 * controller's area shapes. loadShapes and checkMetadata instead read a metadata object through
 * readMetadata, and loadShapes also turns its areas into shapes. The counters unitIndex, itemCount
 * and firstAnimatedUnit are shared by the unit and instruction readers, and they drive progress
 * reports to the controller.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;

import com.ralrerix.android.ui.controller.GraphViewController;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One instance is tied to one stream and one controller. The metadata fields below are written
 * only by readMetadata, the shapes only by loadShapes, and the getters at the end return them as
 * stored.
 */
public class ChartJsonParser {
    /**
     * parseStream, loadShapes and checkMetadata all read from this stream, and each wraps it in a
     * fresh UTF-8 JsonReader. loadShapes and checkMetadata close their reader, and closing an
     * InputStreamReader closes this stream too. After either of them, nothing further can be read
     * from it.
     */
    public InputStream inputStream;
    protected GraphViewController controller;
    /**
     * Starts true and changes only when readMetadata meets a "cshowall" key. That value goes
     * through Boolean.parseBoolean, so "TRUE" or "true" give true, while "1", "yes" or any other
     * text give false.
     */
    protected boolean showAll;
    /**
     * Filled by readMetadata when the metadata carries an "Areas" array. loadShapes builds shapes
     * from it and then restores the list this field held before that call.
     */
    protected ArrayList<GraphData>areas;
    /**
     * Stays null until loadShapes runs. After that it holds one ShapeElement per area present
     * during that call.
     */
    protected ArrayList<ShapeElement>shapes;
    /**
     * Replaced by every readAreas call and returned from it, so parseGraph passes this same list
     * object to controller.setAreas.
     */
    protected ArrayList<ShapeElement>parsedAreas;
    /**
     * Counts the instructions read so far in the current unit. readUnits sets it to 0 before each
     * unit and readInstructions adds one per instruction, so it feeds the every-150 progress
     * reports and per-unit sizes rather than a running total.
     */
    protected int itemCount;
    /**
     * Index of the unit being read, equal to the index of its ViewState in frames.
     */
    protected int unitIndex;
    /**
     * The value -1 means no animated unit has been seen yet. readUnit replaces it with the index
     * of the first unit whose IsAnimated is nonzero and never changes it after that.
     * readInstructions reports progress only for units before this index, and readUnits reports
     * this index once at the end.
     */
    protected int firstAnimatedUnit;
    /**
     * Set by either a "tks" or a "tty" metadata key. The "tty" value itself is discarded, so this
     * can be true while tooltipKey stays null.
     */
    protected boolean hasTooltips;
    protected String tooltipKey;
    protected String infoWindowTarget;
    /**
     * chartKeyName comes from the "ckey" metadata key and chartKey from "ck". Both stay null
     * unless readMetadata meets those keys.
     */
    protected String chartKeyName;
    protected String chartKey;

    /**
     * The constructor stores the stream and controller and sets the defaults; nothing is read
     * until parseStream, loadShapes or checkMetadata runs. unitIndex and itemCount start at Java's
     * default 0 here, and parseGraph resets both to -1 before it reads anything.
     */
    public ChartJsonParser(InputStream stream, GraphViewController controller) {
        inputStream = stream;
        this.controller = controller;
        areas = null;
        shapes = null;
        parsedAreas = null;
        // readUnit, readInstructions and readUnits all test for -1 to mean "no animated unit so
        // far".
        firstAnimatedUnit = -1;
        hasTooltips = false;
        tooltipKey = null;
        infoWindowTarget = null;
        chartKeyName = null;
        chartKey = null;
        showAll = true;
    }
    //颜色解析
    public int parseColor(String colorString) {
        // Reads the first six characters as RRGGBB hex, ignoring case, and returns an opaque
        // packed color. For "1A2B3C": r = 1*16+10 = 26, g = 2*16+11 = 43, b = 3*16+12 = 60.
        // Characters after the sixth are ignored, and any non-hex character adds 0. A string
        // shorter than six characters throws StringIndexOutOfBoundsException. A leading '#' shifts
        // the digits, so "#1A2B3C" is read as "#1A2B3" and gives r = 1.
        int r = 0;
        int g = 0;
        int b = 0;
        int c;
        // Positions 0-1 feed red, 2-3 feed green and 4-5 feed blue. Within each pair, the first
        // digit is the high nibble.
        for (int i = 0; i < 6; i++) {
            // Lowercasing moves 'A'-'F' into the range 97-102 ('a'-'f'). The range 48-57 covers
            // '0'-'9', so the same two tests serve both cases.
            c = (int) Character.toLowerCase(colorString.charAt(i));
            int val = 0;

            if (i < 2) {
                if (c >= 48 && c <= 57)
                    val = c - 48;
                else if (c >= 97 && c <= 102)
                    val = (c - 97) + 10;
                // Only the first digit of each pair is scaled by 16. So for "ff" the channel
                // becomes 15*16 + 15 = 255, and for "0a" it becomes 0*16 + 10 = 10.
                if (i == 0)
                    val *= 16;
                r += val;

            } else if (i < 4) {
                if (c >= 48 && c <= 57)
                    val = c - 48;
                else if (c >= 97 && c <= 102)
                    val = (c - 97) + 10;
                if (i == 2)
                    val *= 16;
                g += val;

            } else {
                if (c >= 48 && c <= 57)
                    val = c - 48;
                else if (c >= 97 && c <= 102)
                    val = (c - 97) + 10;
                if (i == 4)
                    val *= 16;
                b += val;
            }
        }

        // Color.rgb sets the alpha byte to 0xFF, so "1A2B3C" comes back as 0xFF1A2B3C and the
        // result is always opaque.
        return Color.rgb(r, g, b);
    }

    //从JsonReader读取格式，然后添加到状态List
    public void readFormat(JsonReader reader) throws IOException {
        // Every call appends exactly one DashEffects to styles, in input order, whether or not
        // its FormatType matches a case below.
        DashEffects f=new DashEffects();

        // Reads one format object into the DashEffects. FormatType is expected as the first
        // member. If the first member is anything else, its value is skipped and strokeStyle keeps
        // the value DashEffects starts with. The switch then may match no case, and the closing
        // loop skips every remaining member. Type 1 fills line fields, type 2 fill fields chosen
        // by a second FillType member, and type 3 text fields.
        reader.beginObject();

        // nextName is called without checking hasNext, so an empty format object {} throws
        // IllegalStateException here instead of producing a default entry.
        if (reader.nextName().equals("FormatType")) {
            f.strokeStyle = reader.nextInt();
        } else {
            reader.skipValue();
        }

        switch(f.strokeStyle) {
            case 1:
                // In type 1, members may come in any order, and each known name fills one field.
                // Style goes to strokeWidth, Alpha to strokeCap, Thickness to strokeJoin,
                // ThicknessPt to fillStyle and Color to strokeColor. Unknown members are skipped,
                // which keeps the reader balanced for the closing endObject.
                while (reader.hasNext()) {
                    String name=reader.nextName();
                    if (name.equals("Style")) {
                        f.strokeWidth = reader.nextInt();
                    } else if (name.equals("Alpha")) {
                        f.strokeCap = reader.nextInt();
                    } else if (name.equals("Thickness")) {
                        f.strokeJoin = reader.nextInt();
                    } else if(name.equals("ThicknessPt")) {
                        f.fillStyle = reader.nextInt();
                    } else if (name.equals("Color")) {
                        // The color object's R, G and B members can come in any order. A component
                        // that is absent stays 0, so {"R":255} gives opaque red, 0xFFFF0000. Other
                        // members inside the color object are skipped.
                        reader.beginObject();
                        String colorName;
                        int r = 0;
                        int g = 0;
                        int b = 0;

                        while (reader.hasNext()) {
                            colorName = reader.nextName();
                            if (colorName.equals("R")) {
                                r = reader.nextInt();
                            } else if (colorName.equals("G")) {
                                g = reader.nextInt();
                            } else if (colorName.equals("B")) {
                                b = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }

                        f.strokeColor = Color.rgb(r, g, b);
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }

                break;
            case 2:
                // Type 2 expects FillType as the second member. Its value is stored in fillColor
                // and picks the sub-case below. If the second member is something else, its value
                // is skipped, and fillColor keeps its starting value.
                if (reader.nextName().equals("FillType")) {
                    f.fillColor = reader.nextInt();
                } else {
                    reader.skipValue();
                }

                // The fill types handled are 0, 4, 14 and 101. For any other fill type, no member
                // is read here, so the closing loop skips the rest, and the entry carries only
                // strokeStyle and fillColor.
                switch(f.fillColor) {
                    case 0:
                        // Fill type 0 keeps three members: Alpha in strokeCap, SimpleColor as a
                        // packed color in strokeColor, and a Bevel object. The same keys reached
                        // under type 1 also land in strokeCap and strokeColor.
                        while(reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("Alpha")) {
                                f.strokeCap = reader.nextInt();
                            } else if (name.equals("SimpleColor")) {
                                reader.beginObject();
                                String colorName = "";
                                int r = 0;
                                int g = 0;
                                int b = 0;

                                while(reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("R")) {
                                        r = reader.nextInt();
                                    } else if (colorName.equals("G")) {
                                        g = reader.nextInt();
                                    } else if (colorName.equals("B")) {
                                        b = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                f.strokeColor = Color.rgb(r, g, b);
                                reader.endObject();
                            } else if (name.equals("Bevel")) {
                                // The Bevel object fills the four inset fields: FillBevelType goes
                                // to leftInset, Depth to topInset, LightAngle to rightInset and
                                // Intensity to bottomInset. Fill types 4, 14 and 101 repeat this
                                // mapping unchanged.
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String bevelName = reader.nextName();
                                    if (bevelName.equals("FillBevelType")) {
                                        f.leftInset = reader.nextInt();
                                    } else if (bevelName.equals("Depth")) {
                                        f.topInset = reader.nextInt();
                                    } else if (bevelName.equals("LightAngle")) {
                                        f.rightInset = reader.nextInt();
                                    } else if (bevelName.equals("Intensity")) {
                                        f.bottomInset = reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            else {
                                reader.skipValue();
                            }
                        }

                        break;
                    case 4:
                        // Fill type 4 reads only Alpha and Bevel. It reads no color, so the
                        // entry's color fields keep their starting values.
                        while(reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("Alpha")) {
                                f.strokeCap = reader.nextInt();
                            } else if (name.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String bevelName = reader.nextName();
                                    if (bevelName.equals("FillBevelType")) {
                                        f.leftInset = reader.nextInt();
                                    } else if (bevelName.equals("Depth")) {
                                        f.topInset = reader.nextInt();
                                    } else if (bevelName.equals("LightAngle")) {
                                        f.rightInset = reader.nextInt();
                                    } else if (bevelName.equals("Intensity")) {
                                        f.bottomInset = reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            else {
                                reader.skipValue();
                            }
                        }

                        break;
                    case 14:
                        // Fill type 14 reads Alpha, Bevel and a Gradient object. The gradient's
                        // two colors and five numbers are spread over the shadow, dash and pattern
                        // fields.
                        while(reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("Alpha")) {
                                f.strokeCap = reader.nextInt();
                            } else if (name.equals("Gradient")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String gradName = reader.nextName();

                                    // Inside Gradient, StartGraphColor is stored packed in
                                    // shadowRadius and EndGraphColor in shadowDx. Angle goes to
                                    // shadowDy, HorizontalOffset to shadowColor, VerticalOffset to
                                    // dashIndex, GradientType to dashPhase and EndAlpha to
                                    // patternIndex. Any other gradient member is skipped.
                                    if (gradName.equals("StartGraphColor")) {
                                        reader.beginObject();
                                        String colorName = "";
                                        int r = 0;
                                        int g = 0;
                                        int b = 0;

                                        while(reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("R")) {
                                                r = reader.nextInt();
                                            } else if (colorName.equals("G")) {
                                                g = reader.nextInt();
                                            } else if (colorName.equals("B")) {
                                                b = reader.nextInt();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }

                                        f.shadowRadius = Color.rgb(r, g, b);
                                        reader.endObject();
                                    } else if (gradName.equals("EndGraphColor")) {
                                        reader.beginObject();
                                        String colorName = "";
                                        int r = 0;
                                        int g = 0;
                                        int b = 0;

                                        while(reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("R")) {
                                                r = reader.nextInt();
                                            } else if (colorName.equals("G")) {
                                                g = reader.nextInt();
                                            } else if (colorName.equals("B")) {
                                                b = reader.nextInt();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }

                                        f.shadowDx = Color.rgb(r, g, b);
                                        reader.endObject();
                                    } else if (gradName.equals("Angle")){
                                        f.shadowDy = reader.nextInt();
                                    } else if (gradName.equals("HorizontalOffset")) {
                                        f.shadowColor = reader.nextInt();
                                    } else if (gradName.equals("VerticalOffset")) {
                                        f.dashIndex = reader.nextInt();
                                    } else if (gradName.equals("GradientType")) {
                                        f.dashPhase = reader.nextInt();
                                    } else if (gradName.equals("EndAlpha")) {
                                        f.patternIndex = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                reader.endObject();
                            }
                            else if (name.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String bevelName = reader.nextName();
                                    if (bevelName.equals("FillBevelType")) {
                                        f.leftInset = reader.nextInt();
                                    } else if (bevelName.equals("Depth")) {
                                        f.topInset = reader.nextInt();
                                    } else if (bevelName.equals("LightAngle")) {
                                        f.rightInset = reader.nextInt();
                                    } else if (bevelName.equals("Intensity")) {
                                        f.bottomInset = reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            else {
                                reader.skipValue();
                            }
                        }

                        break;
                    case 101:
                        // Fill type 101 reads Alpha and Bevel as the other fill types do. It also
                        // stores ForegroundColor packed in lineLength, BackgroundColor packed in
                        // gapLength and PatternId in cornerSize.
                        while(reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("Alpha")) {
                                f.strokeCap = reader.nextInt();
                            } else if (name.equals("ForegroundColor")) {
                                reader.beginObject();
                                String colorName = "";
                                int r = 0;
                                int g = 0;
                                int b = 0;

                                while(reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("R")) {
                                        r = reader.nextInt();
                                    } else if (colorName.equals("G")) {
                                        g = reader.nextInt();
                                    } else if (colorName.equals("B")) {
                                        b = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                f.lineLength = Color.rgb(r, g, b);
                                reader.endObject();
                            } else if (name.equals("BackgroundColor")) {
                                reader.beginObject();
                                String colorName;
                                int r = 0;
                                int g = 0;
                                int b = 0;

                                while (reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("R")) {
                                        r = reader.nextInt();
                                    } else if (colorName.equals("G")) {
                                        g = reader.nextInt();
                                    } else if (colorName.equals("B")) {
                                        b = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                f.gapLength = Color.rgb(r, g, b);
                                reader.endObject();
                            } else if (name.equals("PatternId")){
                                f.cornerSize = reader.nextInt();
                            } else if (name.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String bevelName = reader.nextName();
                                    if (bevelName.equals("FillBevelType")) {
                                        f.leftInset = reader.nextInt();
                                    } else if (bevelName.equals("Depth")) {
                                        f.topInset = reader.nextInt();
                                    } else if (bevelName.equals("LightAngle")) {
                                        f.rightInset = reader.nextInt();
                                    } else if (bevelName.equals("Intensity")) {
                                        f.bottomInset = reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        break;
                }
                break;
            case 3:
                // Type 3 fields are read in any order. Alignment goes to alphaValue, Style to
                // strokeWidth (the same field type 1 uses), Rotation to repeatCount, Box to
                // frameIndex, Color packed to frameDuration, Alpha to strokeCap, Name to styleName
                // and Size to flags.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("Alignment")) {
                        f.alphaValue = reader.nextInt();
                    } else if (name.equals("Style")) {
                        f.strokeWidth = reader.nextInt();
                    } else if (name.equals("Rotation")) {
                        f.repeatCount = reader.nextInt();
                    } else if (name.equals("Box")) {
                        f.frameIndex = reader.nextInt();
                    } else if (name.equals("Color")) {
                        reader.beginObject();
                        String colorName = "";
                        int r = 0;
                        int g = 0;
                        int b = 0;
                        while(reader.hasNext()) {
                            colorName = reader.nextName();
                            if (colorName.equals("R")) {
                                r = reader.nextInt();
                            } else if (colorName.equals("G")) {
                                g = reader.nextInt();
                            } else if (colorName.equals("B")) {
                                b = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }

                        f.frameDuration = Color.rgb(r, g, b);
                        reader.endObject();
                    } else if (name.equals("Alpha")) {
                        f.strokeCap = reader.nextInt();
                    } else if (name.equals("Name")) {
                        // nextString accepts a JSON number too and returns its text form, so a
                        // numeric Name is stored as a string such as "12".
                        f.styleName = reader.nextString();
                    } else if (name.equals("Size")) {
                        f.flags = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }

                break;
        }

        // Members that no case above has read are skipped before this close.
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
        // The entry is added only after endObject succeeds. A format that throws while being read
        // therefore adds nothing. Because readFormats empties styles first, each entry's index
        // equals its position in FormatList.
        controller.getRenderState().styles.add(f);
    }

    //读取单个unit
    public void readUnit(JsonReader reader) throws IOException {
        // Reads one unit object. The order of its members matters. readInstructions reads dirty
        // once, when it starts, so IsAnimated must come before InstructionList for the
        // instructions to use the animated layouts. A unit that lists InstructionList first is
        // parsed with whatever dirty value the ViewState starts with.
        ViewState view=new ViewState();
        // The ViewState is appended before its members are read so that frames.get(unitIndex)
        // below refers to this same object.
        controller.getRenderState().frames.add(view);

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            int cond;

            if (name.equals("IsAnimated")) {
                cond = reader.nextInt();
                // Any nonzero value marks the unit as animated, so 2 counts the same as 1.
                controller.getRenderState().frames.get(unitIndex).dirty = (cond != 0);

                // Only the first animated unit is recorded. For units 0 and 1 static and units 2
                // and 4 animated, firstAnimatedUnit ends at 2.
                if (cond != 0 && firstAnimatedUnit == -1) {
                    firstAnimatedUnit = unitIndex;
                }
            } else if (name.equals("InstructionList")) {
                // readInstructions appends to this unit's items list, so the list is created
                // before the call. A second InstructionList key in the same unit would start over
                // with a new list.
                controller.getRenderState().frames.get(unitIndex).items = new ArrayList<GroupbySelection>();
                readInstructions(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }
    //读取Areas列表
    public ArrayList<ShapeElement> readAreas(JsonReader reader) throws IOException {
        // Reads an array of area objects through readArea and turns each one into a ShapeElement.
        // Six GraphData fields go into the constructor, in this order: values, pointCount,
        // selectedIndex, rowIndex, endOffset, startOffset. Point, Selectable and Text are read
        // into the GraphData but are not carried into the shape. An empty array returns an empty
        // list.
        GraphData current;
        // A new list is assigned on every call, so a list returned by an earlier call is not
        // changed by a later one.
        parsedAreas = new ArrayList();

        reader.beginArray();
        while(reader.hasNext()) {
            current = readArea(reader);
            ShapeElement e = new ShapeElement(current.values, current.pointCount, current.selectedIndex, current.rowIndex, current.endOffset, current.startOffset);
            parsedAreas.add(e);
        }

        reader.endArray();
        return parsedAreas;
    }
    //读取instruction列表，每150条通知一次controller
    public void readInstructions(JsonReader reader) throws IOException {
        // dirty is read once here and passed to every readInstruction call, so all instructions in
        // one list share the same animated or static layout.
        boolean dirty = controller.getRenderState().frames.get(unitIndex).dirty;
        reader.beginArray();
        while (reader.hasNext()) {
            // Each instruction is appended as soon as it is read. The itemCount passed to
            // updateRenderSize therefore equals the number of items appended to this unit so far.
            controller.getRenderState().frames.get(unitIndex).items.add(readInstruction(reader, dirty));
            itemCount++;

            // Progress is reported only while the controller has a highlight pending and this unit
            // comes before the first animated unit, or no animated unit has been seen. With 320
            // instructions, the loop reports at 150 and 300, and the check after the loop reports
            // 320.
            if (controller.isHighlightPending() && (firstAnimatedUnit == -1 || unitIndex < firstAnimatedUnit) && itemCount % 150 == 0) {
                controller.updateRenderSize(unitIndex, itemCount);
            }
        }

        reader.endArray();
        // This call covers a count that is not a multiple of 150. At exactly 300, the in-loop
        // report at 300 already covered the total, so nothing is sent here. An empty list leaves
        // itemCount at 0, and 0 % 150 == 0, so no report is made.
        if (controller.isHighlightPending() && (firstAnimatedUnit == -1 || unitIndex < firstAnimatedUnit) && itemCount % 150 != 0) {
            controller.updateRenderSize(unitIndex, itemCount);
        }
    }
    //读取metadata
    public boolean readMetadata(JsonReader reader) throws IOException {
        // Reads one metadata object into the tooltip, info-window, chart-key and show-all fields,
        // and into areas for an "Areas" key. No path returns false: the method returns true or
        // throws. An unrecognized key makes it return true at once, leaving that key's value and
        // the rest of the object unread and the object still open.
        String name;
        reader.beginObject();

        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("Areas")) {
                // Each Areas key replaces the list instead of appending to it, so if the key
                // appears twice, only the second array's entries remain.
                areas = new ArrayList<GraphData>();
                reader.beginArray();
                while(reader.hasNext()) {
                    areas.add(readArea(reader));
                }

                reader.endArray();

            } else if (name.equals("tks")) {
                // tks gives both a key string and the flag. tty below sets only the flag.
                tooltipKey = reader.nextString();
                hasTooltips  = true;
            } else if (name.equals("tty")) {
                reader.skipValue();
                hasTooltips  = true;
            } else if (name.equals("infowindowTarget")) {
                infoWindowTarget = reader.nextString();
            } else if (name.equals("ck")) {
                chartKey = reader.nextString();
            } else if (name.equals("ckey")) {
                chartKeyName = reader.nextString();
            } else if (name.equals("cshowall")) {
                // The value is read as a string, and nextString also accepts a number token. Only
                // text equal to "true", ignoring case, turns showAll on.
                showAll = Boolean.parseBoolean(reader.nextString());
            } else if (name.equals("Selectable")) {
                // The Selectable value is read and thrown away, so this metadata-level key changes
                // nothing.
                reader.nextString();
            } else {
                // Returning here skips the endObject below. The callers close the reader right
                // after this method returns, so the unread part of the stream is simply dropped.
                return true;
            }
        }

        reader.endObject();

        return true;

    }

    //读取单个area
    public GraphData readArea(JsonReader reader) throws IOException {
        // Fills one GraphData from an area object whose members may come in any order; unknown
        // members are skipped. Any field whose key is absent keeps the value GraphData starts
        // with.
        GraphData area = new GraphData();

        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("OID")) {
                area.selectedIndex = reader.nextInt();
            } else if (name.equals("SID")) {
                area.rowIndex = reader.nextInt();
            } else if (name.equals("GID")) {
                area.endOffset = reader.nextInt();
            } else if (name.equals("Shape")) {
                area.pointCount = reader.nextInt();
            } else if (name.equals("Point")) {
                reader.beginObject();
                while(reader.hasNext()) {
                    String pointName = reader.nextName();
                    if (pointName.equals("X")) {
                        area.dataIndex = reader.nextInt();
                    } else if (pointName.equals("Y")) {
                        area.columnIndex = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equals("Coords")) {
                // Coords gets a new list each time, holding the doubles in input order. An empty
                // array gives an empty list rather than leaving the previous value.
                area.values = new ArrayList<Double>();
                reader.beginArray();
                while(reader.hasNext()) {
                    area.values.add(reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("Selectable")) {
                area.seriesIndex = reader.nextInt();
            } else if (name.equals("Text")) {
                area.label = reader.nextString();
            } else if (name.equals("SC")) {
                // SC goes through parseColor, so it must be a bare six-digit hex string. For
                // example, "FF8800" is stored in startOffset as 0xFFFF8800.
                area.startOffset = parseColor(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return area;
    }

    //读units（read unit）
    public void readUnits(JsonReader reader) throws IOException {
        // Replaces frames with an empty list, then reads each unit in turn. This relies on
        // unitIndex being -1 on entry, as parseGraph sets it. The pre-increment then gives units
        // the indices 0, 1, 2 and so on, and readUnit appends exactly one ViewState per unit, so
        // each index matches its position in frames.
        controller.getRenderState().frames = new ArrayList<ViewState>();
        reader.beginArray();
        while (reader.hasNext()) {
            unitIndex++;
            // itemCount restarts at 0 for every unit, so progress reports carry per-unit counts.
            // Three units of 200 instructions each report 150 and 200 for each unit, never 600.
            itemCount=0;
            readUnit(reader);
        }
        reader.endArray();

        // Once all units are read, the first animated unit, if any, gets one report with a count
        // of 0. The per-150 reports in readInstructions skip that unit and every later one.
        if (firstAnimatedUnit != -1 && controller.isHighlightPending()) {
            controller.updateRenderSize(firstAnimatedUnit, 0);
        }
    }
    //加载shapes的逻辑
    public boolean loadShapes() throws IOException {
        // Reads metadata from inputStream and builds one ShapeElement per area. The stream is
        // closed afterwards, so the same stream can't be read again by parseStream or
        // checkMetadata.
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // The snapshot is a new list with the same GraphData elements, and it is taken before
        // readMetadata can replace areas. It is restored at the end, so only shapes keep the
        // metadata's areas.
        ArrayList<GraphData> temp = (areas != null) ? new ArrayList<GraphData>(areas) : null;

        boolean errorFlag;
        try {
            // readMetadata returns true or throws, so whenever this call completes, the
            // shape-building block runs.
            errorFlag = readMetadata(reader);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and inputStream. This runs
            // even when readMetadata throws.
            reader.close();
        }
        if (errorFlag) {
            //shapes存储ShapeElement对象
            shapes = new ArrayList<ShapeElement>();
            // areas is filled by an Areas key in the metadata, or set before the call; with
            // neither it is null here, and no shapes are built.
            int areaLen = (areas != null) ? areas.size() : 0;

            for(int i = 0; i < areaLen; i++) {
                ShapeElement s = new ShapeElement(areas.get(i).values, areas.get(i).pointCount, areas.get(i).selectedIndex, areas.get(i).rowIndex, areas.get(i).endOffset, areas.get(i).startOffset);
                // seriesIndex comes from the area's Selectable key. A value of -1 gives
                // setSelected(true), and any other value, such as 0 or 1, gives
                // setSelected(false).
                if (areas.get(i).seriesIndex != -1) {
                    s.setSelected(false);
                } else {
                    s.setSelected(true);
                }

                shapes.add(s);
            }
        }

        // After this, getAreas returns the list held before the call (as a copy), or null if there
        // was none. An Areas array in the metadata survives only as shapes.
        areas = temp;

        // Returns readMetadata's result unchanged, which is true whenever no exception was thrown.
        return errorFlag;
    }
    /**
     * Wraps inputStream in a UTF-8 JsonReader and passes it to parseGraph. The reader is not
     * closed here, so the stream stays open after parsing. The result is true, or an exception is
     * thrown.
     */
    public boolean parseStream() throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        return parseGraph(reader);
    }
    //检查metadata的逻辑
    public boolean checkMetadata() throws IOException {
        // Reads metadata the same way loadShapes does, but builds no shapes. It leaves areas as
        // readMetadata set it, with no snapshot and restore. The reader, and with it inputStream,
        // is closed even if parsing throws.
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        boolean errorFlag;
        try {
            errorFlag = readMetadata(reader);
        } finally {
            reader.close();
        }
        return errorFlag;
    }
    //读取格式列表
    public void readFormats(JsonReader reader) throws IOException {
        // Replaces styles, then appends one entry per array element in input order.
        controller.getRenderState().styles = new ArrayList<DashEffects>();
        // An empty FormatList leaves styles as an empty list, not null.
        reader.beginArray();
        while(reader.hasNext()) {
            readFormat(reader);
        }
        reader.endArray();
    }

    //解析Graph
    public boolean parseGraph(JsonReader reader) throws IOException {
        // acquire sits outside the try that holds the release. If the wait is interrupted, no
        // permit is held, so nothing is released.
        try {
            // A loadSemaphore permit is taken while the render state is filled in; the matching
            // release is in the finally block below.
            controller.getRenderState().drawLock.acquire();
        } catch (InterruptedException e) {
            // The interrupt flag is set again, because catching InterruptedException clears it.
            // Throwing InterruptedIOException, a subclass of IOException, lets callers that handle
            // only IOException still see that the load stopped.
            MstrLog.ignoreThrowable(e);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }

        try {
            // Both counters start at -1. readUnits pre-increments unitIndex, so the first unit
            // gets index 0. itemCount is reset to 0 per unit anyway, so its -1 only matters if
            // instructions were counted outside a unit.
            itemCount = -1;
            unitIndex = -1;
            // Lenient mode lets the reader accept non-standard JSON, such as unquoted names or
            // single-quoted strings. The metadata readers in loadShapes and checkMetadata do not
            // set it.
            reader.setLenient(true);
            reader.beginObject();

            // Top-level keys may come in any order, and unknown ones are skipped whole. UnitList
            // replaces frames and FormatList replaces styles, so a later duplicate key overwrites
            // the earlier result.
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("graphType")) {
                    controller.getRenderState().graphType = reader.nextInt();
                } else if (name.equals("GW")) {
                    controller.getRenderState().width = reader.nextInt();
                } else if (name.equals("GH")) {
                    controller.getRenderState().height = reader.nextInt();
                } else if (name.equals("UnitList")) {
                    readUnits(reader);
                } else if (name.equals("FormatList")) {
                    readFormats(reader);
                } else if (name.equals("Areas")) {
                    // The controller receives the parser's parsedAreas list itself. A later
                    // readAreas call assigns a new list, so it does not change what the controller
                    // already holds.
                    controller.setAreas(readAreas(reader));
                } else if (name.equals("data")) {
                    // name becomes the "eg" string inside the data object, or null when data has
                    // no "eg" member.
                    controller.getRenderState().name = readData(reader);
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } finally {
            // The permit taken above is returned whether parsing finishes normally or by
            // exception.
            controller.getRenderState().drawLock.release();
        }
        // Every path that reaches here returns true. Failures surface as exceptions rather than as
        // false.
        return true;
    }
    //读取instruction
    public GroupbySelection readInstruction(JsonReader reader, boolean isAni) throws IOException {
        // Reads one instruction object. Members before "Ins" are skipped. Once "Ins" is read, its
        // code picks a case, and that case consumes every remaining member, which ends the outer
        // loop. For a code with no case, or a case that reads nothing in this mode (132 when not
        // animated), the outer loop skips the remaining members one name and value at a time.
        GroupbySelection r = new GroupbySelection();

        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("Ins")) {
                // The instruction code itself is stored in selectedIndex, so later stages can tell
                // the instruction type from the GroupbySelection.
                r.selectedIndex = reader.nextInt();
                String name = "";
                String colorName = "";

                // isAni chooses between two layouts. Static instructions carry plain numbers.
                // Animated ones carry arrays: pair arrays fill a new double[2], and single-value
                // arrays keep only their first element. Codes 12, 13, 302, 303, 501, 511's Format,
                // 514, 515, 601 and 701 are read the same way in both modes.
                switch(r.selectedIndex) {
                    case 12:
                        // Code 12 keeps only X and Y, as doubles in pointX and pointY, in either
                        // mode.
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("X")) {
                                r.dialogState.pointX = reader.nextDouble();
                            } else if (name.equals("Y")) {
                                r.dialogState.pointY = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 13:
                        // Code 13 reads an Anchor object whose X and Y go to pointX and pointY,
                        // plus a Radian double.
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Anchor")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("X")) {
                                        r.dialogState.pointX = reader.nextDouble();
                                    } else if (colorName.equals("Y")) {
                                        r.dialogState.pointY = reader.nextDouble();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else if (name.equals("Radian")) {
                                r.dialogState.radian = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 111:
                        // In static form, code 111 reads plain doubles: X into pointX, Y into
                        // pointY and CA into ca.
                        if (!isAni) {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    r.dialogState.pointX = reader.nextDouble();
                                } else if (name.equals("Y")) {
                                    r.dialogState.pointY = reader.nextDouble();
                                } else if (name.equals("CA")) {
                                    r.dialogState.ca = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } else {
                            // In animated form, X, Y, BPX and BPY are arrays, and only their first
                            // two elements are kept. For example, X [10, 20, 30] gives xValues
                            // {10, 20}, with 30 read and dropped, while [10] gives {10, 0}. CA
                            // keeps only its first element.
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    // Each key allocates a new two-slot array, so a repeated key
                                    // replaces the earlier pair instead of merging with it.
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.xValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Y")) {
                                    reader.beginArray();
                                    r.dialogState.yValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.yValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CA")) {
                                    reader.beginArray();
                                    int i = 0;
                                    // In single-value arrays, i counts every element, so only the
                                    // element at i = 0 is assigned and the rest are read and
                                    // dropped. An empty array leaves ca unchanged.
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.ca = reader.nextDouble();
                                        } else {
                                            reader.nextDouble();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("BPX")) {
                                    reader.beginArray();
                                    r.dialogState.bpxValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpxValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("BPY")) {
                                    reader.beginArray();
                                    r.dialogState.bpyValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpyValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 112:
                        // Code 112 uses exactly the same members and layouts as code 111 in both
                        // modes: X, Y and CA as scalars, or X, Y, CA, BPX and BPY as arrays.
                        if(!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    r.dialogState.pointX = reader.nextDouble();
                                } else if (name.equals("Y")) {
                                    r.dialogState.pointY = reader.nextDouble();
                                } else if (name.equals("CA")) {
                                    r.dialogState.ca = reader.nextDouble();
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                        }
                        else {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.xValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Y")) {
                                    reader.beginArray();
                                    r.dialogState.yValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.yValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CA")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.ca = reader.nextDouble();
                                        } else {
                                            reader.nextDouble();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("BPX")) {
                                    reader.beginArray();
                                    r.dialogState.bpxValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpxValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("BPY")) {
                                    reader.beginArray();
                                    r.dialogState.bpyValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpyValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 113:
                        // Code 113 adds two control points to X and Y. CP1X, CP1Y, CP2X and CP2Y
                        // are stored as doubles in cp1X, cp1Y, cp2X and cp2Y.
                        if(!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    r.dialogState.pointX = reader.nextDouble();
                                } else if (name.equals("Y")) {
                                    r.dialogState.pointY = reader.nextDouble();
                                } else if (name.equals("CP1X")) {
                                    r.dialogState.cp1X = reader.nextDouble();
                                }
                                else if (name.equals("CP1Y")) {
                                    r.dialogState.cp1Y = reader.nextDouble();
                                }
                                else if (name.equals("CP2X")) {
                                    r.dialogState.cp2X = reader.nextDouble();
                                }
                                else if (name.equals("CP2Y")) {
                                    r.dialogState.cp2Y = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } else {
                            // In animated form, all six keys of code 113 are pair arrays, each
                            // filling its own new double[2]. Extra elements are dropped, and
                            // missing ones stay 0.
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];

                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.xValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Y")) {
                                    reader.beginArray();
                                    r.dialogState.yValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.yValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CP1X")) {
                                    reader.beginArray();
                                    r.dialogState.cp1XValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.cp1XValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CP1Y")) {
                                    reader.beginArray();
                                    r.dialogState.cp1YValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.cp1YValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CP2X")) {
                                    reader.beginArray();
                                    r.dialogState.cp2XValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.cp2XValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CP2Y")) {
                                    reader.beginArray();
                                    r.dialogState.cp2YValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.cp2YValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 121:
                        // Code 121 reads X, Y, W and H into pointX, pointY, rectWidth and
                        // rectHeight.
                        if(!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    r.dialogState.pointX = reader.nextDouble();
                                } else if (name.equals("Y")) {
                                    r.dialogState.pointY = reader.nextDouble();
                                } else if (name.equals("W")) {
                                    r.dialogState.rectWidth = reader.nextDouble();
                                } else if (name.equals("H")) {
                                    r.dialogState.rectHeight = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        else {
                            // In animated form, code 121's X, Y, W and H are each pair arrays,
                            // filling xValues, yValues, widthValues and heightValues.
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.xValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Y")) {
                                    reader.beginArray();
                                    r.dialogState.yValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.yValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("W")) {
                                    reader.beginArray();
                                    r.dialogState.widthValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.widthValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("H")) {
                                    reader.beginArray();
                                    r.dialogState.heightValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.heightValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 122:
                        // Code 122 reads X, Y, Radius, StartAngle and EndAngle as doubles.
                        // AntiClockwise is read as an int, so a JSON boolean there would throw.
                        if(!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    r.dialogState.pointX = reader.nextDouble();
                                } else if (name.equals("Y")) {
                                    r.dialogState.pointY = reader.nextDouble();
                                } else if (name.equals("Radius")) {
                                    r.dialogState.radius = reader.nextDouble();
                                } else if (name.equals("StartAngle")) {
                                    r.dialogState.startAngle = reader.nextDouble();
                                } else if (name.equals("EndAngle")) {
                                    r.dialogState.endAngle = reader.nextDouble();
                                } else if (name.equals("AntiClockwise")) {
                                    r.dialogState.antiClockwise = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        else {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("X")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];

                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.xValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Y")) {
                                    reader.beginArray();
                                    r.dialogState.yValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.yValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("Radius")) {
                                    reader.beginArray();
                                    r.dialogState.radiusValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.radiusValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("StartAngle")) {
                                    reader.beginArray();
                                    r.dialogState.startAngleValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.startAngleValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("EndAngle")) {
                                    reader.beginArray();
                                    r.dialogState.endAngleValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.endAngleValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("AntiClockwise")) {
                                    // In animated form, AntiClockwise is an int array, and only
                                    // its first element is kept.
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.antiClockwise = reader.nextInt();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 132:
                        // Code 132 is read only in animated form. MarkSize, MarkShape and
                        // NeedleSize keep the first element of their arrays, while Angle, BPX and
                        // BPY keep pairs. A static 132 has all its members skipped by the outer
                        // loop.
                        if (isAni) {
                            while (reader.hasNext()) {
                                String s = reader.nextName();
                                if (s.equals("MarkSize")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.markSize = reader.nextDouble();
                                        } else {
                                            reader.nextDouble();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (s.equals("MarkShape")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.markShape = reader.nextInt();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (s.equals("Angle")) {
                                    reader.beginArray();
                                    r.dialogState.angleValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.angleValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (s.equals("NeedleSize")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.needleSize = reader.nextDouble();
                                        } else {
                                            reader.nextDouble();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (s.equals("BPX")) {
                                    reader.beginArray();
                                    r.dialogState.bpxValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpxValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else if (s.equals("BPY")) {
                                    reader.beginArray();
                                    r.dialogState.bpyValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.bpyValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextDouble();
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 302:
                        // Code 302 keeps only LineWidth, as a double, in either mode.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("LineWidth")) {
                                r.dialogState.lineWidth = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 303:
                        // Code 303 keeps only Type, as an int, in either mode.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Type")) {
                                r.dialogState.type = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 501:
                        // Code 501 reads Format into formatIndex, DarkerFactor as a double and HEP
                        // as an int. All three are plain values in both modes.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else if (name.equals("DarkerFactor")) {
                                r.dialogState.darkerFactor = reader.nextDouble();
                            } else if (name.equals("HEP")) {
                                r.dialogState.hep = reader.nextInt();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 503:
                        // In static form, code 503 reads Format, DarkerFactor and a BoundingRect
                        // object. The rectangle's X, Y, Width and Height go to pointX, pointY,
                        // rectWidth and rectHeight.
                        if(!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("BoundingRect")) {
                                    reader.beginObject();
                                    while(reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("X")) {
                                            r.dialogState.pointX = reader.nextDouble();
                                        } else if (colorName.equals("Y")) {
                                            r.dialogState.pointY = reader.nextDouble();
                                        } else if (colorName.equals("Width")) {
                                            r.dialogState.rectWidth = reader.nextDouble();
                                        } else if (colorName.equals("Height")) {
                                            r.dialogState.rectHeight = reader.nextDouble();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else if (name.equals("DarkerFactor")) {
                                    r.dialogState.darkerFactor = reader.nextDouble();
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                        }
                        else {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("BoundingRect")) {
                                    // In animated form, BoundingRect is an array of rectangle
                                    // objects, and the i-th object fills slot i of four new
                                    // two-slot arrays. [{X:0,Width:10},{X:2,Width:20}] gives
                                    // xValues {0, 2} and widthValues {10, 20}. A member missing
                                    // from an object leaves its slot at 0. A third object indexes
                                    // past the two slots and throws
                                    // ArrayIndexOutOfBoundsException.
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    r.dialogState.yValues = new double[2];
                                    r.dialogState.widthValues = new double[2];
                                    r.dialogState.heightValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        while(reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("X")) {
                                                r.dialogState.xValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Y")) {
                                                r.dialogState.yValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Width")) {
                                                r.dialogState.widthValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Height")) {
                                                r.dialogState.heightValues[i] = reader.nextDouble();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("DarkerFactor")) {
                                    // In animated form, DarkerFactor is an array, and only its
                                    // first element is stored in darkerFactor.
                                    reader.beginArray();

                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.darkerFactor = reader.nextDouble();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 511:
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else if (name.equals("Polygon")) {
                                // Each Polygon key starts a new list of point groups, so a second
                                // Polygon key replaces the first one's groups.
                                r.dialogState.pointGroups = new ArrayList<ArrayList<PointF>>();
                                ArrayList<PointF> vertices;
                                // dx and dy are declared outside the vertex loop. A vertex missing
                                // X or Y therefore reuses the previous vertex's value, or 0 for
                                // the first vertex. For example, [{X:1,Y:2},{X:5}] gives (1,2)
                                // then (5,2).
                                double dx = 0;
                                double dy = 0;

                                // A static polygon is a single array of vertex objects, added as
                                // one group. An animated polygon is an array of such arrays, and
                                // each inner array becomes its own group, in input order.
                                if (!isAni) {
                                    vertices = new ArrayList();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("X")) {
                                                dx = reader.nextDouble();
                                            } else if (colorName.equals("Y")) {
                                                dy = reader.nextDouble();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        // PointF holds floats, so each coordinate is narrowed from
                                        // double when the vertex is stored.
                                        vertices.add(new PointF((float) dx, (float) dy));
                                    }
                                    reader.endArray();
                                    r.dialogState.pointGroups.add(vertices);
                                } else {
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        vertices = new ArrayList();
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                colorName = reader.nextName();
                                                if (colorName.equals("X")) {
                                                    dx = reader.nextDouble();
                                                } else if (colorName.equals("Y")) {
                                                    dy = reader.nextDouble();
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                            vertices.add(new PointF((float) dx, (float) dy));
                                        }
                                        reader.endArray();
                                        r.dialogState.pointGroups.add(vertices);
                                    }
                                    reader.endArray();
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 512:
                        // Code 512 follows code 503's layout for Format and BoundingRect in both
                        // modes. It reads IsCircularShape instead of DarkerFactor: a plain int in
                        // static form, and an int array whose first element is kept in animated
                        // form.
                        if (!isAni) {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("BoundingRect")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("X")) {
                                            r.dialogState.pointX = reader.nextDouble();
                                        } else if (colorName.equals("Y")) {
                                            r.dialogState.pointY = reader.nextDouble();
                                        } else if (colorName.equals("Width")) {
                                            r.dialogState.rectWidth = reader.nextDouble();
                                        } else if (colorName.equals("Height")) {
                                            r.dialogState.rectHeight = reader.nextDouble();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else if (name.equals("IsCircularShape")) {
                                    r.dialogState.circularShape = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } else {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("BoundingRect")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    r.dialogState.yValues = new double[2];
                                    r.dialogState.widthValues = new double[2];
                                    r.dialogState.heightValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("X")) {
                                                r.dialogState.xValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Y")) {
                                                r.dialogState.yValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Width")) {
                                                r.dialogState.widthValues[i] = reader.nextDouble();
                                            } else if (colorName.equals("Height")) {
                                                r.dialogState.heightValues[i] = reader.nextDouble();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("IsCircularShape")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.circularShape = reader.nextInt();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 513:
                        // In static form, code 513 reads Format, RGUsage, HEP, ExtraDepth and
                        // ExtraIntensity as ints, and CX, CY, InnerRadius and OuterRadius as
                        // doubles.
                        if (!isAni) {
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("RGUsage")) {
                                    r.dialogState.rgUsage = reader.nextInt();
                                } else if (name.equals("CX")) {
                                    r.dialogState.centerX = reader.nextDouble();
                                } else if (name.equals("CY")) {
                                    r.dialogState.centerY = reader.nextDouble();
                                } else if (name.equals("InnerRadius")) {
                                    r.dialogState.innerRadius = reader.nextDouble();
                                } else if (name.equals("OuterRadius")) {
                                    r.dialogState.outerRadius = reader.nextDouble();
                                } else if (name.equals("HEP")) {
                                    r.dialogState.hep = reader.nextInt();
                                } else if (name.equals("ExtraDepth")) {
                                    r.dialogState.extraDepth = reader.nextInt();
                                } else if (name.equals("ExtraIntensity")) {
                                    r.dialogState.extraIntensity = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } else {
                            // In animated form, RGUsage, InnerRadius, OuterRadius and HEP keep the
                            // first element of their arrays, and CX and CY keep pairs. Format,
                            // ExtraDepth and ExtraIntensity stay plain ints.
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Format")) {
                                    r.dialogState.formatIndex = reader.nextInt();
                                } else if (name.equals("RGUsage")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.rgUsage = reader.nextInt();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("CX")) {
                                    reader.beginArray();
                                    r.dialogState.centerXValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.centerXValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextInt();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("CY")) {
                                    reader.beginArray();
                                    r.dialogState.centerYValues = new double[2];
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 2) {
                                            r.dialogState.centerYValues[i] = reader.nextDouble();
                                            i++;
                                        } else {
                                            reader.nextInt();
                                        }
                                    }
                                    reader.endArray();
                                } else if (name.equals("InnerRadius")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.innerRadius = reader.nextDouble();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("OuterRadius")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.outerRadius = reader.nextDouble();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("HEP")) {
                                    reader.beginArray();
                                    int i = 0;
                                    while (reader.hasNext()) {
                                        if (i < 1) {
                                            r.dialogState.hep = reader.nextInt();
                                        } else {
                                            reader.nextInt();
                                        }
                                        i++;
                                    }
                                    reader.endArray();
                                } else if (name.equals("ExtraDepth")) {
                                    r.dialogState.extraDepth = reader.nextInt();
                                } else if (name.equals("ExtraIntensity")) {
                                    r.dialogState.extraIntensity = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    case 514:
                        // Code 514 reads Format plus StartPoint and EndPoint objects in either
                        // mode. Each point gets a new PointF, which starts at (0,0), and its X and
                        // Y are read as ints. A point given only X=4 is therefore stored as (4,0).
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else if (name.equals("StartPoint")) {
                                reader.beginObject();
                                r.dialogState.startPoint = new PointF();
                                while(reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("X")) {
                                        r.dialogState.startPoint.x = reader.nextInt();
                                    } else if (colorName.equals("Y")) {
                                        r.dialogState.startPoint.y = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                reader.endObject();
                            } else if (name.equals("EndPoint")) {
                                reader.beginObject();
                                r.dialogState.endPoint = new PointF();
                                while(reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("X")) {
                                        r.dialogState.endPoint.x = reader.nextInt();
                                    } else if (colorName.equals("Y")) {
                                        r.dialogState.endPoint.y = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                reader.endObject();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 515:
                        // Code 515 reads Format, BorderUse and Thickness as ints, and CX, CY and
                        // Radius as doubles, the same way in either mode.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else if (name.equals("BorderUse")) {
                                r.dialogState.borderUse = reader.nextInt();
                            } else if (name.equals("CX")) {
                                r.dialogState.centerX = reader.nextDouble();
                            } else if (name.equals("CY")) {
                                r.dialogState.centerY = reader.nextDouble();
                            } else if (name.equals("Radius")) {
                                r.dialogState.radius = reader.nextDouble();
                            } else if (name.equals("Thickness")) {
                                r.dialogState.thickness = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 601:
                        // Code 601 keeps only Format. Every other member is skipped.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 701:
                        // Code 701 reads Format, Text as a string, and a StartPoint object. Unlike
                        // code 514, the start point's X and Y are read as doubles into pointX and
                        // pointY.
                        while(reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("Format")) {
                                r.dialogState.formatIndex = reader.nextInt();
                            } else if (name.equals("StartPoint")) {
                                reader.beginObject();
                                while(reader.hasNext()) {
                                    colorName = reader.nextName();
                                    if (colorName.equals("X")) {
                                        r.dialogState.pointX = reader.nextDouble();
                                    } else if (colorName.equals("Y")) {
                                        r.dialogState.pointY = reader.nextDouble();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                reader.endObject();
                            }
                            else if (name.equals("Text")) {
                                r.dialogState.text = reader.nextString();
                            }

                            else {
                                reader.skipValue();
                            }
                        }
                        break;
                    case 801:
                        // In static form, code 801 reads a Rect object into pointX, pointY,
                        // rectWidth and rectHeight. It also reads RotationAngle as a double,
                        // BevelDepth as an int, and LTColor and RBColor as packed colors, each
                        // with its own int alpha.
                        if (!isAni) {
                            while(reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Rect")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("X")) {
                                            r.dialogState.pointX = reader.nextDouble();
                                        } else if (colorName.equals("Y")) {
                                            r.dialogState.pointY = reader.nextDouble();
                                        } else if (colorName.equals("Width")) {
                                            r.dialogState.rectWidth = reader.nextDouble();
                                        } else if (colorName.equals("Height")) {
                                            r.dialogState.rectHeight = reader.nextDouble();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else if (name.equals("RotationAngle")) {
                                    r.dialogState.rotationAngle = reader.nextDouble();
                                } else if (name.equals("BevelDepth")) {
                                    r.dialogState.bevelDepth = reader.nextInt();
                                } else if (name.equals("LTColor")) {
                                    reader.beginObject();
                                    colorName = "";
                                    int cR = 0;
                                    int cG = 0;
                                    int cB = 0;

                                    while(reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("R")) {
                                            cR = reader.nextInt();
                                        } else if (colorName.equals("G")) {
                                            cG = reader.nextInt();
                                        } else if (colorName.equals("B")) {
                                            cB = reader.nextInt();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }

                                    // Color components that are absent stay 0, so {"R":0,"G":128}
                                    // gives 0xFF008000.
                                    r.dialogState.ltColor = Color.rgb(cR, cG, cB);
                                    reader.endObject();
                                } else if (name.equals("LTAlpha")) {
                                    r.dialogState.ltAlpha = reader.nextInt();
                                } else if (name.equals("RBColor")) {
                                    reader.beginObject();
                                    colorName = "";
                                    int cR = 0;
                                    int cG = 0;
                                    int cB = 0;

                                    while(reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("R")) {
                                            cR = reader.nextInt();
                                        } else if (colorName.equals("G")) {
                                            cG = reader.nextInt();
                                        } else if (colorName.equals("B")) {
                                            cB = reader.nextInt();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }

                                    r.dialogState.rbColor = Color.rgb(cR, cG, cB);
                                    reader.endObject();
                                } else if (name.equals("RBAlpha")) {
                                    r.dialogState.rbAlpha = reader.nextInt();
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                        }
                        else {
                            // In animated form, Rect is an array of rectangle objects filling
                            // two-slot arrays, as in code 503. RotationAngle is read as an int.
                            // The color and alpha members keep their static form.
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("Rect")) {
                                    reader.beginArray();
                                    r.dialogState.xValues = new double[2];
                                    r.dialogState.yValues = new double[2];
                                    r.dialogState.widthValues = new double[2];
                                    r.dialogState.heightValues = new double[2];
                                    int i = 0;
                                    while(reader.hasNext()) {
                                        reader.beginObject();
                                        while(reader.hasNext()) {
                                            colorName = reader.nextName();
                                            if (colorName.equals("X")) {
                                                r.dialogState.xValues[i] = reader.nextDouble();
                                            }
                                            else if (colorName.equals("Y")) {
                                                r.dialogState.yValues[i] = reader.nextDouble();
                                            }
                                            else if (colorName.equals("Width")) {
                                                r.dialogState.widthValues[i] = reader.nextDouble();
                                            }
                                            else if (colorName.equals("Height")) {
                                                r.dialogState.heightValues[i] = reader.nextDouble();
                                            }
                                            else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        i++;
                                    }
                                    reader.endArray();
                                }
                                else if (name.equals("RotationAngle")) {
                                    r.dialogState.rotationAngle = reader.nextInt();
                                }
                                else if (name.equals("BevelDepth")) {
                                    r.dialogState.bevelDepth = reader.nextInt();
                                }
                                else if (name.equals("LTColor")) {
                                    reader.beginObject();
                                    colorName = "";
                                    int cR = 0;
                                    int cG = 0;
                                    int cB = 0;
                                    while(reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("R")) {
                                            cR = reader.nextInt();
                                        }
                                        else if (colorName.equals("G")) {
                                            cG = reader.nextInt();
                                        }
                                        else if (colorName.equals("B")) {
                                            cB = reader.nextInt();
                                        }
                                        else {
                                            reader.skipValue();
                                        }
                                    }
                                    r.dialogState.ltColor = Color.rgb(cR, cG, cB);
                                    reader.endObject();
                                }
                                else if (name.equals("LTAlpha")) {
                                    r.dialogState.ltAlpha = reader.nextInt();
                                }
                                else if (name.equals("RBColor")) {
                                    reader.beginObject();
                                    colorName = "";
                                    int cR = 0;
                                    int cG = 0;
                                    int cB = 0;
                                    while(reader.hasNext()) {
                                        colorName = reader.nextName();
                                        if (colorName.equals("R")) {
                                            cR = reader.nextInt();
                                        }
                                        else if (colorName.equals("G")) {
                                            cG = reader.nextInt();
                                        }
                                        else if (colorName.equals("B")) {
                                            cB = reader.nextInt();
                                        }
                                        else {
                                            reader.skipValue();
                                        }
                                    }
                                    r.dialogState.rbColor = Color.rgb(cR, cG, cB);
                                    reader.endObject();
                                }
                                else if (name.equals("RBAlpha")) {
                                    r.dialogState.rbAlpha = reader.nextInt();
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                }

            } else {
                reader.skipValue();
            }
        }

        // This closes the instruction object. That works because either the chosen case or the
        // outer loop has consumed every member before this point.
        reader.endObject();
        return r;
    }

    /**
     * Returns the "ck" metadata string, or null if no metadata has been read or the key was
     * absent.
     */
    public String getChartKey() {
        return chartKey;
    }

    /**
     * Returns the "tks" string. It stays null when only "tty" was present, even though hasTooltips
     * is then true.
     */
    public String getTooltipKey() {
        return tooltipKey;
    }

    public String getChartKeyName(){
        return chartKeyName;
    }

    /**
     * Returns the "eg" string of a data object, or null when the object has no "eg" member; if
     * "eg" repeats, the last value wins. Other members are skipped.
     */
    public String readData(JsonReader reader) throws IOException {
        String string = null;

        reader.beginObject();

        while(reader.hasNext()){
            if (reader.nextName().equals("eg")) {
                string = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return string;
    }

    /**
     * True once readMetadata has seen "tks" or "tty". It is never reset to false after that.
     */
    public boolean hasTooltips() {
        return hasTooltips;
    }

    public String getInfoWindowTarget(){
        return infoWindowTarget;
    }

    /**
     * Returns true unless a "cshowall" entry parsed to false.
     */
    public boolean getShowAll(){
        return showAll;
    }

    /**
     * After loadShapes this returns the list held before that call, because loadShapes restores
     * it. After checkMetadata it returns whatever "Areas" set.
     */
    public ArrayList<GraphData> getAreas() {
        return areas;
    }

    /**
     * Null until loadShapes completes its metadata read. After that it holds one shape per area
     * present during that call.
     */
    public ArrayList<ShapeElement> getShapes() {
        return shapes;
    }


}
