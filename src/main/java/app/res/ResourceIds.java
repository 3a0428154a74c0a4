/*
 * Declares 387 int constants, with values from 0 to 71, and 142 int arrays of ids, all public
 * static final, for other classes to read. The class has no methods, no declared constructor and
 * no static block, and no constant or array refers to another. Any pairing of an index constant
 * with an array is therefore made by the code that reads them, not here. Every non-empty array
 * lists its ids in strictly ascending order: ids under 17000000 come first, then ids over
 * 2130000000, so no array repeats an id. Many arrays share ids, and a few have identical contents.
 */
package app.res;

/**
 * Attribute index constants and attribute id arrays used when reading styled view attributes.
 */
public final class ResourceIds {
    /**
     * The VALUE constants are constant variables under the Java language rules. Other classes take
     * their values when they are built and must be rebuilt if one of them changes, and each
     * constant can serve as a switch case label. Read as a zero-based position, 20 names the 21st
     * element, so it is in range only for an array of at least 21 entries. ATTR_ARRAY_1 has 29
     * entries, so position 20 there holds 2130969358. ATTR_ARRAY_142 has only 3 entries, so the
     * same index would throw ArrayIndexOutOfBoundsException.
     */
    public static final int VALUE_1 = 20;
    /**
     * VALUE_2 and VALUE_3 both equal 2, and equal values recur throughout the block; 0 alone
     * appears many times. A value therefore does not reveal which constant produced it. Two
     * constants with the same value used as case labels in one switch are rejected as a duplicate
     * label.
     */
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 2;
    public static final int VALUE_4 = 1;
    public static final int VALUE_5 = 7;
    public static final int VALUE_6 = 14;
    /**
     * From 48 on, one sequence of constants climbs by one every few lines (49, 50, 51 and so on up
     * to 71) among smaller values. As a position, 48 needs an array of at least 49 entries. Only
     * ATTR_ARRAY_19, ATTR_ARRAY_38, ATTR_ARRAY_39, ATTR_ARRAY_41, ATTR_ARRAY_66 and ATTR_ARRAY_132
     * are that long.
     */
    public static final int VALUE_7 = 48;
    public static final int VALUE_8 = 21;
    public static final int VALUE_9 = 3;
    public static final int VALUE_10 = 3;
    public static final int VALUE_11 = 2;
    public static final int VALUE_12 = 8;
    public static final int VALUE_13 = 49;
    public static final int VALUE_14 = 23;
    public static final int VALUE_15 = 4;
    /**
     * 0 is the first position and is in range for any non-empty array. ATTR_ARRAY_4 and
     * ATTR_ARRAY_14 have no entries, so even index 0 fails on them.
     */
    public static final int VALUE_16 = 0;
    public static final int VALUE_17 = 4;
    public static final int VALUE_18 = 3;
    public static final int VALUE_19 = 9;
    public static final int VALUE_20 = 0;
    public static final int VALUE_21 = 50;
    public static final int VALUE_22 = 5;
    public static final int VALUE_23 = 1;
    public static final int VALUE_24 = 5;
    public static final int VALUE_25 = 4;
    public static final int VALUE_26 = 51;
    public static final int VALUE_27 = 6;
    public static final int VALUE_28 = 5;
    public static final int VALUE_29 = 0;
    public static final int VALUE_30 = 52;
    public static final int VALUE_31 = 0;
    public static final int VALUE_32 = 0;
    public static final int VALUE_33 = 6;
    public static final int VALUE_34 = 1;
    public static final int VALUE_35 = 53;
    public static final int VALUE_36 = 0;
    public static final int VALUE_37 = 3;
    public static final int VALUE_38 = 1;
    public static final int VALUE_39 = 1;
    public static final int VALUE_40 = 7;
    public static final int VALUE_41 = 2;
    public static final int VALUE_42 = 54;
    public static final int VALUE_43 = 1;
    public static final int VALUE_44 = 0;
    public static final int VALUE_45 = 2;
    public static final int VALUE_46 = 2;
    public static final int VALUE_47 = 11;
    public static final int VALUE_48 = 3;
    public static final int VALUE_49 = 55;
    public static final int VALUE_50 = 2;
    public static final int VALUE_51 = 1;
    public static final int VALUE_52 = 3;
    public static final int VALUE_53 = 3;
    public static final int VALUE_54 = 12;
    public static final int VALUE_55 = 4;
    public static final int VALUE_56 = 56;
    public static final int VALUE_57 = 3;
    public static final int VALUE_58 = 0;
    public static final int VALUE_59 = 4;
    public static final int VALUE_60 = 4;
    public static final int VALUE_61 = 5;
    public static final int VALUE_62 = 57;
    public static final int VALUE_63 = 4;
    public static final int VALUE_64 = 1;
    public static final int VALUE_65 = 0;
    public static final int VALUE_66 = 5;
    public static final int VALUE_67 = 5;
    public static final int VALUE_68 = 0;
    public static final int VALUE_69 = 6;
    public static final int VALUE_70 = 58;
    public static final int VALUE_71 = 5;
    public static final int VALUE_72 = 3;
    public static final int VALUE_73 = 1;
    public static final int VALUE_74 = 6;
    public static final int VALUE_75 = 6;
    public static final int VALUE_76 = 1;
    public static final int VALUE_77 = 7;
    public static final int VALUE_78 = 59;
    public static final int VALUE_79 = 6;
    public static final int VALUE_80 = 4;
    public static final int VALUE_81 = 2;
    public static final int VALUE_82 = 7;
    public static final int VALUE_83 = 7;
    public static final int VALUE_84 = 2;
    public static final int VALUE_85 = 0;
    public static final int VALUE_86 = 8;
    /**
     * The climbing sequence jumps from 59 straight to 62. No constant in the class holds 60 or 61,
     * so those two positions are never named here.
     */
    public static final int VALUE_87 = 62;
    public static final int VALUE_88 = 7;
    public static final int VALUE_89 = 5;
    public static final int VALUE_90 = 8;
    public static final int VALUE_91 = 8;
    public static final int VALUE_92 = 3;
    public static final int VALUE_93 = 1;
    public static final int VALUE_94 = 9;
    public static final int VALUE_95 = 63;
    public static final int VALUE_96 = 8;
    public static final int VALUE_97 = 6;
    public static final int VALUE_98 = 0;
    public static final int VALUE_99 = 9;
    public static final int VALUE_100 = 9;
    public static final int VALUE_101 = 4;
    public static final int VALUE_102 = 2;
    public static final int VALUE_103 = 10;
    public static final int VALUE_104 = 64;
    public static final int VALUE_105 = 9;
    public static final int VALUE_106 = 7;
    public static final int VALUE_107 = 1;
    public static final int VALUE_108 = 10;
    public static final int VALUE_109 = 10;
    public static final int VALUE_110 = 6;
    public static final int VALUE_111 = 0;
    public static final int VALUE_112 = 3;
    public static final int VALUE_113 = 11;
    public static final int VALUE_114 = 65;
    public static final int VALUE_115 = 10;
    public static final int VALUE_116 = 8;
    public static final int VALUE_117 = 2;
    public static final int VALUE_118 = 11;
    public static final int VALUE_119 = 11;
    public static final int VALUE_120 = 7;
    public static final int VALUE_121 = 4;
    public static final int VALUE_122 = 12;
    public static final int VALUE_123 = 66;
    public static final int VALUE_124 = 11;
    public static final int VALUE_125 = 9;
    public static final int VALUE_126 = 3;
    public static final int VALUE_127 = 12;
    public static final int VALUE_128 = 12;
    public static final int VALUE_129 = 8;
    public static final int VALUE_130 = 5;
    public static final int VALUE_131 = 13;
    public static final int VALUE_132 = 67;
    public static final int VALUE_133 = 12;
    public static final int VALUE_134 = 10;
    public static final int VALUE_135 = 4;
    public static final int VALUE_136 = 15;
    public static final int VALUE_137 = 13;
    public static final int VALUE_138 = 9;
    public static final int VALUE_139 = 6;
    public static final int VALUE_140 = 14;
    public static final int VALUE_141 = 68;
    public static final int VALUE_142 = 13;
    public static final int VALUE_143 = 11;
    public static final int VALUE_144 = 5;
    public static final int VALUE_145 = 16;
    public static final int VALUE_146 = 14;
    public static final int VALUE_147 = 10;
    public static final int VALUE_148 = 7;
    public static final int VALUE_149 = 15;
    public static final int VALUE_150 = 69;
    public static final int VALUE_151 = 14;
    public static final int VALUE_152 = 12;
    public static final int VALUE_153 = 6;
    public static final int VALUE_154 = 15;
    public static final int VALUE_155 = 8;
    public static final int VALUE_156 = 16;
    public static final int VALUE_157 = 70;
    public static final int VALUE_158 = 15;
    public static final int VALUE_159 = 13;
    public static final int VALUE_160 = 7;
    public static final int VALUE_161 = 0;
    public static final int VALUE_162 = 16;
    public static final int VALUE_163 = 0;
    public static final int VALUE_164 = 9;
    public static final int VALUE_165 = 17;
    /**
     * 71 is the largest value among all the constants. As a position it needs an array of at least
     * 72 entries. ATTR_ARRAY_132 has exactly 72, so 71 is its last valid index and selects
     * 2130969724. An index of 72 would already be out of range there.
     */
    public static final int VALUE_166 = 71;
    public static final int VALUE_167 = 16;
    public static final int VALUE_168 = 14;
    public static final int VALUE_169 = 8;
    public static final int VALUE_170 = 19;
    public static final int VALUE_171 = 0;
    public static final int VALUE_172 = 10;
    public static final int VALUE_173 = 18;
    public static final int VALUE_174 = 17;
    public static final int VALUE_175 = 15;
    public static final int VALUE_176 = 9;
    public static final int VALUE_177 = 0;
    public static final int VALUE_178 = 20;
    public static final int VALUE_179 = 1;
    public static final int VALUE_180 = 11;
    public static final int VALUE_181 = 19;
    public static final int VALUE_182 = 0;
    public static final int VALUE_183 = 18;
    public static final int VALUE_184 = 16;
    public static final int VALUE_185 = 10;
    public static final int VALUE_186 = 1;
    public static final int VALUE_187 = 21;
    public static final int VALUE_188 = 2;
    public static final int VALUE_189 = 12;
    public static final int VALUE_190 = 20;
    public static final int VALUE_191 = 1;
    public static final int VALUE_192 = 19;
    public static final int VALUE_193 = 17;
    public static final int VALUE_194 = 11;
    public static final int VALUE_195 = 3;
    public static final int VALUE_196 = 0;
    public static final int VALUE_197 = 13;
    public static final int VALUE_198 = 21;
    public static final int VALUE_199 = 2;
    public static final int VALUE_200 = 20;
    public static final int VALUE_201 = 18;
    public static final int VALUE_202 = 12;
    public static final int VALUE_203 = 0;
    public static final int VALUE_204 = 1;
    public static final int VALUE_205 = 14;
    public static final int VALUE_206 = 22;
    public static final int VALUE_207 = 21;
    public static final int VALUE_208 = 19;
    public static final int VALUE_209 = 13;
    public static final int VALUE_210 = 1;
    public static final int VALUE_211 = 0;
    public static final int VALUE_212 = 2;
    public static final int VALUE_213 = 15;
    public static final int VALUE_214 = 23;
    public static final int VALUE_215 = 20;
    public static final int VALUE_216 = 14;
    public static final int VALUE_217 = 0;
    public static final int VALUE_218 = 2;
    public static final int VALUE_219 = 1;
    public static final int VALUE_220 = 3;
    public static final int VALUE_221 = 16;
    public static final int VALUE_222 = 24;
    public static final int VALUE_223 = 21;
    public static final int VALUE_224 = 15;
    public static final int VALUE_225 = 1;
    public static final int VALUE_226 = 3;
    public static final int VALUE_227 = 4;
    public static final int VALUE_228 = 17;
    public static final int VALUE_229 = 25;
    public static final int VALUE_230 = 22;
    public static final int VALUE_231 = 16;
    public static final int VALUE_232 = 2;
    public static final int VALUE_233 = 0;
    public static final int VALUE_234 = 5;
    public static final int VALUE_235 = 18;
    public static final int VALUE_236 = 26;
    public static final int VALUE_237 = 23;
    public static final int VALUE_238 = 17;
    public static final int VALUE_239 = 1;
    public static final int VALUE_240 = 1;
    public static final int VALUE_241 = 6;
    public static final int VALUE_242 = 19;
    public static final int VALUE_243 = 27;
    public static final int VALUE_244 = 0;
    public static final int VALUE_245 = 24;
    public static final int VALUE_246 = 18;
    public static final int VALUE_247 = 2;
    public static final int VALUE_248 = 7;
    public static final int VALUE_249 = 20;
    public static final int VALUE_250 = 28;
    public static final int VALUE_251 = 1;
    public static final int VALUE_252 = 25;
    public static final int VALUE_253 = 19;
    public static final int VALUE_254 = 3;
    public static final int VALUE_255 = 8;
    public static final int VALUE_256 = 21;
    public static final int VALUE_257 = 29;
    public static final int VALUE_258 = 2;
    public static final int VALUE_259 = 26;
    public static final int VALUE_260 = 20;
    public static final int VALUE_261 = 4;
    public static final int VALUE_262 = 0;
    public static final int VALUE_263 = 9;
    public static final int VALUE_264 = 22;
    public static final int VALUE_265 = 30;
    public static final int VALUE_266 = 3;
    public static final int VALUE_267 = 27;
    public static final int VALUE_268 = 21;
    public static final int VALUE_269 = 6;
    public static final int VALUE_270 = 1;
    public static final int VALUE_271 = 23;
    public static final int VALUE_272 = 31;
    public static final int VALUE_273 = 4;
    public static final int VALUE_274 = 28;
    public static final int VALUE_275 = 22;
    public static final int VALUE_276 = 7;
    public static final int VALUE_277 = 2;
    public static final int VALUE_278 = 24;
    public static final int VALUE_279 = 32;
    public static final int VALUE_280 = 0;
    public static final int VALUE_281 = 5;
    public static final int VALUE_282 = 29;
    public static final int VALUE_283 = 23;
    public static final int VALUE_284 = 8;
    public static final int VALUE_285 = 2;
    public static final int VALUE_286 = 25;
    public static final int VALUE_287 = 33;
    public static final int VALUE_288 = 1;
    public static final int VALUE_289 = 6;
    public static final int VALUE_290 = 30;
    public static final int VALUE_291 = 9;
    public static final int VALUE_292 = 0;
    public static final int VALUE_293 = 3;
    public static final int VALUE_294 = 26;
    public static final int VALUE_295 = 34;
    public static final int VALUE_296 = 2;
    public static final int VALUE_297 = 7;
    public static final int VALUE_298 = 31;
    public static final int VALUE_299 = 0;
    public static final int VALUE_300 = 1;
    public static final int VALUE_301 = 4;
    public static final int VALUE_302 = 35;
    public static final int VALUE_303 = 3;
    public static final int VALUE_304 = 8;
    public static final int VALUE_305 = 32;
    public static final int VALUE_306 = 1;
    public static final int VALUE_307 = 0;
    public static final int VALUE_308 = 2;
    public static final int VALUE_309 = 5;
    public static final int VALUE_310 = 0;
    public static final int VALUE_311 = 36;
    public static final int VALUE_312 = 4;
    public static final int VALUE_313 = 9;
    public static final int VALUE_314 = 33;
    public static final int VALUE_315 = 1;
    public static final int VALUE_316 = 6;
    public static final int VALUE_317 = 1;
    public static final int VALUE_318 = 37;
    public static final int VALUE_319 = 5;
    public static final int VALUE_320 = 10;
    public static final int VALUE_321 = 34;
    public static final int VALUE_322 = 2;
    public static final int VALUE_323 = 2;
    public static final int VALUE_324 = 38;
    public static final int VALUE_325 = 6;
    public static final int VALUE_326 = 11;
    public static final int VALUE_327 = 35;
    public static final int VALUE_328 = 3;
    public static final int VALUE_329 = 0;
    public static final int VALUE_330 = 3;
    public static final int VALUE_331 = 39;
    public static final int VALUE_332 = 7;
    public static final int VALUE_333 = 12;
    public static final int VALUE_334 = 36;
    public static final int VALUE_335 = 4;
    public static final int VALUE_336 = 1;
    public static final int VALUE_337 = 4;
    public static final int VALUE_338 = 40;
    public static final int VALUE_339 = 8;
    public static final int VALUE_340 = 13;
    public static final int VALUE_341 = 37;
    public static final int VALUE_342 = 5;
    public static final int VALUE_343 = 2;
    public static final int VALUE_344 = 0;
    public static final int VALUE_345 = 5;
    public static final int VALUE_346 = 41;
    public static final int VALUE_347 = 14;
    public static final int VALUE_348 = 39;
    public static final int VALUE_349 = 6;
    public static final int VALUE_350 = 3;
    public static final int VALUE_351 = 1;
    public static final int VALUE_352 = 6;
    public static final int VALUE_353 = 42;
    public static final int VALUE_354 = 15;
    public static final int VALUE_355 = 40;
    public static final int VALUE_356 = 7;
    public static final int VALUE_357 = 4;
    public static final int VALUE_358 = 2;
    public static final int VALUE_359 = 7;
    public static final int VALUE_360 = 43;
    public static final int VALUE_361 = 0;
    public static final int VALUE_362 = 16;
    public static final int VALUE_363 = 41;
    public static final int VALUE_364 = 8;
    public static final int VALUE_365 = 3;
    public static final int VALUE_366 = 8;
    public static final int VALUE_367 = 44;
    public static final int VALUE_368 = 1;
    public static final int VALUE_369 = 17;
    public static final int VALUE_370 = 9;
    public static final int VALUE_371 = 4;
    public static final int VALUE_372 = 9;
    public static final int VALUE_373 = 45;
    public static final int VALUE_374 = 2;
    public static final int VALUE_375 = 18;
    public static final int VALUE_376 = 0;
    public static final int VALUE_377 = 0;
    public static final int VALUE_378 = 5;
    public static final int VALUE_379 = 10;
    public static final int VALUE_380 = 46;
    public static final int VALUE_381 = 19;
    public static final int VALUE_382 = 1;
    public static final int VALUE_383 = 1;
    public static final int VALUE_384 = 0;
    public static final int VALUE_385 = 6;
    public static final int VALUE_386 = 12;
    /**
     * 47 closes the constant block. Together with the sequence from 48 upward, every value from 0
     * through 59 and from 62 through 71 is held by at least one constant, while 60 and 61 are held
     * by none.
     */
    public static final int VALUE_387 = 47;
    /**
     * Holds 29 ids, so valid positions run from 0 to 28. Its first two ids also open ATTR_ARRAY_5,
     * and its run 2130968910 to 2130968915 reappears at positions 5 to 10 of ATTR_ARRAY_134 after
     * sitting at 3 to 8 here. A position found in one array therefore does not carry over to
     * another. Like every array in this class, the reference is final but the elements are not. An
     * element written by any caller is seen by every other reader, and it changes positions that
     * other code may rely on.
     */
    public static final int[] ATTR_ARRAY_1 = {2130968650, 2130968659, 2130968660, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130968954, 2130968975, 2130968976, 2130969015, 2130969139, 2130969147, 2130969154, 2130969155, 2130969165, 2130969185, 2130969218, 2130969358, 2130969531, 2130969582, 2130969592, 2130969593, 2130969717, 2130969721, 2130969859, 2130969873};
    /**
     * Has a single entry, so only index 0 is valid. Its id 16842931 is also the first entry of
     * ATTR_ARRAY_43, ATTR_ARRAY_68 and ATTR_ARRAY_101, so index 0 selects the same id from any of
     * these four arrays.
     */
    public static final int[] ATTR_ARRAY_2 = {16842931};
    /**
     * Has a single entry, so only index 0 is valid. 16842931... no: its id 16843071 also opens
     * ATTR_ARRAY_27 and appears further in, among others, ATTR_ARRAY_38, ATTR_ARRAY_132 and
     * ATTR_ARRAY_135.
     */
    public static final int[] ATTR_ARRAY_3 = {16843071};
    /**
     * A zero-length array: a loop over it runs no iterations, and any index, 0 included, throws
     * ArrayIndexOutOfBoundsException. ATTR_ARRAY_14 has the same empty content but is a separate
     * object. The two compare unequal with == but equal under Arrays.equals.
     */
    public static final int[] ATTR_ARRAY_4 = new int[0];
    public static final int[] ATTR_ARRAY_5 = {2130968650, 2130968659, 2130968825, 2130969139, 2130969721, 2130969873};
    public static final int[] ATTR_ARRAY_6 = {2130969043, 2130969191};
    /**
     * Eight ids: one under 17000000 at position 0, then seven larger ones at positions 1 to 7 in
     * ascending order.
     */
    public static final int[] ATTR_ARRAY_7 = {16842994, 2130968727, 2130968730, 2130969345, 2130969346, 2130969527, 2130969660, 2130969668};
    /**
     * Holds the same six ids in the same order as ATTR_ARRAY_123. The two are distinct objects, so
     * == is false and Arrays.equals is true. A value written into one does not appear in the
     * other, so edits meant for both must be made twice.
     */
    public static final int[] ATTR_ARRAY_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTR_ARRAY_9 = {16842960, 16843161};
    public static final int[] ATTR_ARRAY_10 = {16843161, 16843849, 16843850, 16843851};
    /**
     * Three ids under 17000000 sit at positions 0 to 2, so its first large id, 2130969015, is at
     * position 3. The same id is at position 12 of ATTR_ARRAY_1.
     */
    public static final int[] ATTR_ARRAY_11 = {16842964, 16843919, 16844096, 2130969015, 2130969044, 2130969331, 2130969332, 2130969333, 2130969707};
    public static final int[] ATTR_ARRAY_12 = {2130969698, 2130969699, 2130969703, 2130969704};
    public static final int[] ATTR_ARRAY_13 = {2130969326, 2130969327, 2130969328};
    public static final int[] ATTR_ARRAY_14 = new int[0];
    /**
     * Four ids: one under 17000000 at position 0, then three larger ones, which is the same layout
     * as ATTR_ARRAY_16 on the next line.
     */
    public static final int[] ATTR_ARRAY_15 = {16843033, 2130969687, 2130969856, 2130969857};
    public static final int[] ATTR_ARRAY_16 = {16843074, 2130969850, 2130969851, 2130969852};
    public static final int[] ATTR_ARRAY_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Holds 22 ids, so positions run from 0 to 21. It opens with 16842804, which also opens
     * ATTR_ARRAY_29, ATTR_ARRAY_113, ATTR_ARRAY_114 and others. Its ids 2130969114, 2130969123,
     * 2130969768 and 2130969823 are also the last four entries of ATTR_ARRAY_130, at different
     * positions.
     */
    public static final int[] ATTR_ARRAY_18 = {16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968991, 2130968992, 2130968994, 2130968995, 2130968998, 2130968999, 2130969002, 2130969004, 2130969019, 2130969076, 2130969114, 2130969123, 2130969246, 2130969338, 2130969768, 2130969823};
    /**
     * With well over 100 entries, it is one of the few arrays in which every VALUE constant, the
     * largest being 71, falls within range. Two ids under 17000000 come first, so its large ids
     * begin at position 2. Because the order is strictly ascending, an id added later must go at
     * its sorted place, and every entry after it moves one position up.
     */
    public static final int[] ATTR_ARRAY_19 = {16842839, 16842926, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968617, 2130968620, 2130968621, 2130968622, 2130968623, 2130968642, 2130968700, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968732, 2130968733, 2130968772, 2130968783, 2130968838, 2130968839, 2130968840, 2130968842, 2130968843, 2130968844, 2130968845, 2130968870, 2130968872, 2130968894, 2130968925, 2130968972, 2130968973, 2130968974, 2130968981, 2130968986, 2130969008, 2130969009, 2130969012, 2130969013, 2130969014, 2130969154, 2130969178, 2130969341, 2130969342, 2130969343, 2130969344, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969558, 2130969559, 2130969560, 2130969581, 2130969583, 2130969600, 2130969602, 2130969603, 2130969604, 2130969629, 2130969631, 2130969632, 2130969633, 2130969679, 2130969680, 2130969728, 2130969791, 2130969793, 2130969794, 2130969795, 2130969797, 2130969798, 2130969799, 2130969800, 2130969811, 2130969812, 2130969890, 2130969891, 2130969894, 2130969895, 2130969932, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969955};
    public static final int[] ATTR_ARRAY_20 = {2130968651, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130969156, 2130969157, 2130969414, 2130969537, 2130969539, 2130969930, 2130969931};
    public static final int[] ATTR_ARRAY_21 = {16843065, 2130969144, 2130969186, 2130969459, 2130969650, 2130969652, 2130969903, 2130969906, 2130969911};
    public static final int[] ATTR_ARRAY_22 = {2130968618, 2130968661, 2130969015, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969148, 2130969453, 2130969530, 2130969551, 2130969553, 2130969554, 2130969614};
    public static final int[] ATTR_ARRAY_23 = {16843072, 2130968900, 2130969212};
    /**
     * Holds 24 ids, with positions 0 to 23. Positions 14 to 20 hold 2130969363 through 2130969557,
     * the same seven ids in the same order as ATTR_ARRAY_60. An index into ATTR_ARRAY_60 therefore
     * equals the matching index here minus 14; for example, 2130969551 is at 3 there and 17 here.
     */
    public static final int[] ATTR_ARRAY_24 = {16843039, 16843040, 16843840, 2130968661, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968690, 2130968691, 2130968692, 2130968693, 2130969132, 2130969363, 2130969364, 2130969365, 2130969551, 2130969553, 2130969554, 2130969557, 2130969637, 2130969645, 2130969649};
    public static final int[] ATTR_ARRAY_25 = {2130968626};
    public static final int[] ATTR_ARRAY_26 = {2130969599, 2130969648};
    public static final int[] ATTR_ARRAY_27 = {16843071, 16843072, 2130968749, 2130968750, 2130968751, 2130968753, 2130968754, 2130968755, 2130968916, 2130968917, 2130968919, 2130968920, 2130968922};
    public static final int[] ATTR_ARRAY_28 = {16843016, 2130968769, 2130968770, 2130968771};
    /**
     * Holds 42 ids, so positions run from 0 to 41. The first seven, at positions 0 to 6, are under
     * 17000000, so position 7 holds the first large id, 2130968775.
     */
    public static final int[] ATTR_ARRAY_29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968775, 2130968776, 2130968780, 2130968781, 2130968784, 2130968785, 2130968786, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968799, 2130968800, 2130968801, 2130968803, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130969032, 2130969145, 2130969166, 2130969170, 2130969616, 2130969637, 2130969645, 2130969657, 2130969813, 2130969828};
    public static final int[] ATTR_ARRAY_30 = {2130968774, 2130968795, 2130968796, 2130968797, 2130969634, 2130969669, 2130969670};
    public static final int[] ATTR_ARRAY_31 = {2130969187, 2130969189, 2130969190};
    public static final int[] ATTR_ARRAY_32 = {2130968814, 2130968817};
    public static final int[] ATTR_ARRAY_33 = {2130968815, 2130969394, 2130969635};
    /**
     * Holds 24 ids, all over 2130000000, so positions 0 to 23 are all in the large range.
     * 2130968923 at position 3 is followed by the run 2130969046 to 2130969053 at positions 4 to
     * 11.
     */
    public static final int[] ATTR_ARRAY_34 = {2130968829, 2130968830, 2130968831, 2130968923, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969061, 2130969125, 2130969419, 2130969623, 2130969625, 2130969708, 2130969859, 2130969861, 2130969862, 2130969869, 2130969872, 2130969889};
    public static final int[] ATTR_ARRAY_35 = {2130969256, 2130969257};
    public static final int[] ATTR_ARRAY_36 = {16843173, 16843551, 16844359, 2130968627, 2130969241};
    public static final int[] ATTR_ARRAY_37 = {16843015, 2130968724, 2130968734, 2130968735};
    /**
     * Has well over 100 entries, 27 of them under 17000000. It contains the full run 2130969258 to
     * 2130969303, which ATTR_ARRAY_39, ATTR_ARRAY_41 and ATTR_ARRAY_66 also contain with gaps.
     * ATTR_ARRAY_41 lacks 2130969276 and 2130969299, and ATTR_ARRAY_66 lacks 2130969292. After
     * each gap the shared ids sit one position earlier in the array with the gap.
     */
    public static final int[] ATTR_ARRAY_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968633, 2130968679, 2130968680, 2130968681, 2130968768, 2130968905, 2130968906, 2130968990, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969134, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969319, 2130969330, 2130969509, 2130969510, 2130969566, 2130969573, 2130969579, 2130969594, 2130969595, 2130969596, 2130969914, 2130969916, 2130969918, 2130969937};
    /**
     * Has well over 100 entries. Its first 25 ids are under 17000000, so its large ids begin at
     * position 25 rather than at 27 as in ATTR_ARRAY_38.
     */
    public static final int[] ATTR_ARRAY_39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968679, 2130968680, 2130968681, 2130968768, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968902, 2130968905, 2130968906, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969134, 2130969249, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969319, 2130969324, 2130969330};
    public static final int[] ATTR_ARRAY_40 = {2130968908, 2130969577};
    /**
     * Has well over 100 entries, 29 of them under 17000000. It matches the opening of
     * ATTR_ARRAY_38 but inserts 16843189 and 16843190 after 16843072. Every shared small id after
     * that point therefore sits two positions later here; for example, 16843551 is at 13 in
     * ATTR_ARRAY_38 and at 15 here.
     */
    public static final int[] ATTR_ARRAY_41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968633, 2130968679, 2130968680, 2130968681, 2130968768, 2130968901, 2130968905, 2130968906, 2130968971, 2130968990, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969134, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969319, 2130969330, 2130969509, 2130969510, 2130969566, 2130969573, 2130969579, 2130969596, 2130969916, 2130969918};
    public static final int[] ATTR_ARRAY_42 = {2130969240, 2130969706};
    public static final int[] ATTR_ARRAY_43 = {16842931, 2130969253, 2130969254, 2130969255, 2130969304, 2130969317, 2130969318};
    public static final int[] ATTR_ARRAY_44 = {2130968640, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968955, 2130968956, 2130968957, 2130969457};
    public static final int[] ATTR_ARRAY_45 = {2130968638, 2130968639, 2130968678, 2130968837, 2130968997, 2130969131, 2130969678, 2130969835};
    /**
     * Has a single id, 2130969015. The same id also appears in ATTR_ARRAY_1, ATTR_ARRAY_11,
     * ATTR_ARRAY_22, ATTR_ARRAY_47, ATTR_ARRAY_49 and several others, each time at its own
     * position.
     */
    public static final int[] ATTR_ARRAY_46 = {2130969015};
    public static final int[] ATTR_ARRAY_47 = {2130968828, 2130969015, 2130969054, 2130969055, 2130969145, 2130969657, 2130969661};
    public static final int[] ATTR_ARRAY_48 = {2130968682, 2130968683};
    public static final int[] ATTR_ARRAY_49 = {16842766, 2130968661, 2130968662, 2130968697, 2130969015, 2130969032, 2130969069, 2130969070, 2130969145, 2130969158, 2130969417, 2130969588, 2130969616, 2130969637, 2130969645, 2130969657, 2130969925};
    /**
     * Holds only the first id of ATTR_ARRAY_48. Index 0 picks 2130968682 from either array, while
     * index 1 is valid only for ATTR_ARRAY_48.
     */
    public static final int[] ATTR_ARRAY_50 = {2130968682};
    public static final int[] ATTR_ARRAY_51 = {2130969229, 2130969339};
    public static final int[] ATTR_ARRAY_52 = {2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121};
    public static final int[] ATTR_ARRAY_53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969113, 2130969122, 2130969123, 2130969124, 2130969923};
    public static final int[] ATTR_ARRAY_54 = {16843017, 16843264, 2130969127};
    public static final int[] ATTR_ARRAY_55 = {16842755, 16842960, 16842961};
    /**
     * Is ATTR_ARRAY_55 without its middle id 16842960. 16842961 is therefore at position 1 here
     * but at position 2 in ATTR_ARRAY_55, while 16842755 stays at position 0 in both.
     */
    public static final int[] ATTR_ARRAY_56 = {16842755, 16842961};
    public static final int[] ATTR_ARRAY_57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTR_ARRAY_58 = {16843173, 16844052};
    public static final int[] ATTR_ARRAY_59 = {2130968629, 2130968694, 2130968718, 2130968924, 2130968945, 2130969179, 2130969180, 2130969181, 2130969183, 2130969549, 2130969618, 2130969619, 2130969620, 2130969939};
    /**
     * Its seven ids all reappear in ATTR_ARRAY_24, at positions 14 to 20. ATTR_ARRAY_100 also
     * holds two of them, 2130969551 and 2130969557, at positions 3 and 4.
     */
    public static final int[] ATTR_ARRAY_60 = {2130969363, 2130969364, 2130969365, 2130969551, 2130969553, 2130969554, 2130969557};
    public static final int[] ATTR_ARRAY_61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968947, 2130969128, 2130969509, 2130969511, 2130969914, 2130969916, 2130969918};
    /**
     * Has 21 entries, and its first 16 match ATTR_ARRAY_64 position by position. The last five
     * differ by one: here positions 16 to 20 hold 2130969941 to 2130969945, while ATTR_ARRAY_64
     * holds 2130969940 to 2130969944. At position 16, for example, this array gives 2130969941 and
     * ATTR_ARRAY_64 gives 2130969940.
     */
    public static final int[] ATTR_ARRAY_62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968947, 2130969128, 2130969509, 2130969511, 2130969916, 2130969918, 2130969941, 2130969942, 2130969943, 2130969944, 2130969945};
    public static final int[] ATTR_ARRAY_63 = {2130968947, 2130968990, 2130969128, 2130969238, 2130969511, 2130969566, 2130969568, 2130969569, 2130969570, 2130969571, 2130969671, 2130969916};
    public static final int[] ATTR_ARRAY_64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968947, 2130969128, 2130969509, 2130969511, 2130969916, 2130969918, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944};
    public static final int[] ATTR_ARRAY_65 = {2130969128, 2130969511, 2130969512, 2130969513, 2130969540, 2130969542, 2130969543, 2130969920, 2130969921, 2130969922, 2130969934, 2130969935, 2130969936};
    /**
     * Holds 76 ids, so positions run from 0 to 75, which covers every VALUE constant. The first
     * nine ids are under 17000000. Within the shared run 2130969258 to 2130969303, 2130969292 is
     * missing, so the later ids of that run sit one place earlier than in ATTR_ARRAY_38 relative
     * to the run's start.
     */
    public static final int[] ATTR_ARRAY_66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968679, 2130968680, 2130968681, 2130968768, 2130968905, 2130968906, 2130969134, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969319, 2130969330, 2130969416, 2130969421, 2130969458, 2130969462};
    public static final int[] ATTR_ARRAY_67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968976, 2130968984, 2130969451, 2130969656};
    public static final int[] ATTR_ARRAY_68 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTR_ARRAY_69 = {2130969184, 2130969188};
    public static final int[] ATTR_ARRAY_70 = {16843436, 16843437};
    public static final int[] ATTR_ARRAY_71 = {2130968654, 2130968655, 2130968656, 2130968657};
    public static final int[] ATTR_ARRAY_72 = {2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371};
    public static final int[] ATTR_ARRAY_73 = {16843296, 16843916, 2130969664, 2130969665, 2130969666, 2130969667};
    public static final int[] ATTR_ARRAY_74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968661, 2130968662, 2130968933, 2130969015, 2130969165, 2130969167, 2130969168, 2130969169, 2130969171, 2130969172, 2130969616, 2130969637, 2130969645, 2130969709, 2130969710, 2130969874};
    public static final int[] ATTR_ARRAY_75 = {16842766, 2130968773, 2130969634, 2130969670};
    public static final int[] ATTR_ARRAY_76 = {16843277, 2130968960, 2130968961, 2130968962, 2130968963, 2130969536, 2130969601, 2130969956, 2130969957, 2130969958};
    public static final int[] ATTR_ARRAY_77 = {16843191, 16843192, 16843193, 16843194, 2130969210, 2130969222, 2130969223, 2130969230, 2130969231, 2130969235};
    public static final int[] ATTR_ARRAY_78 = {16843237, 2130968752, 2130968775, 2130968777, 2130968778, 2130968779, 2130968780, 2130969616, 2130969637, 2130969645, 2130969700, 2130969709, 2130969710};
    public static final int[] ATTR_ARRAY_79 = {16843015, 2130968724, 2130968726, 2130968728, 2130968729, 2130968734, 2130968767, 2130968782, 2130969033, 2130969040, 2130969927};
    public static final int[] ATTR_ARRAY_80 = {2130969701, 2130969702};
    public static final int[] ATTR_ARRAY_81 = {2130968977, 2130968982, 2130968983, 2130968985, 2130969247};
    public static final int[] ATTR_ARRAY_82 = {2130968734, 2130969927};
    /**
     * This pair of ids, 2130969637 and 2130969645, recurs as neighbouring entries in
     * ATTR_ARRAY_24, ATTR_ARRAY_29, ATTR_ARRAY_49, ATTR_ARRAY_74, ATTR_ARRAY_132 and several more.
     * The positions differ in each array: positions 21 and 22 in ATTR_ARRAY_24, but 0 and 1 here.
     */
    public static final int[] ATTR_ARRAY_83 = {2130969637, 2130969645};
    public static final int[] ATTR_ARRAY_84 = {2130969838, 2130969839, 2130969840, 2130969907, 2130969908, 2130969909};
    public static final int[] ATTR_ARRAY_85 = {16843958, 16844159, 2130969338};
    /**
     * Differs from ATTR_ARRAY_85 only at position 0, which holds 16842804 instead of 16843958.
     * Positions 1 and 2 hold the same two ids in both arrays, and ascending order holds in both
     * because each first id is smaller than 16844159.
     */
    public static final int[] ATTR_ARRAY_86 = {16842804, 16844159, 2130969338};
    public static final int[] ATTR_ARRAY_87 = {2130968816, 2130969239};
    public static final int[] ATTR_ARRAY_88 = {2130969359, 2130969361, 2130969530, 2130969718, 2130969860};
    public static final int[] ATTR_ARRAY_89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Holds 23 ids: 13 under 17000000 at positions 0 to 12, then 10 large ids at positions 13 to
     * 22.
     */
    public static final int[] ATTR_ARRAY_90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968594, 2130968614, 2130968616, 2130968628, 2130968909, 2130969171, 2130969172, 2130969538, 2130969651, 2130969897};
    public static final int[] ATTR_ARRAY_91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969587, 2130969711};
    public static final int[] ATTR_ARRAY_92 = {2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468};
    public static final int[] ATTR_ARRAY_93 = {2130968630, 2130968633, 2130968990, 2130969508, 2130969510, 2130969566, 2130969594, 2130969595, 2130969596, 2130969916};
    public static final int[] ATTR_ARRAY_94 = {2130969541, 2130969544};
    public static final int[] ATTR_ARRAY_95 = {2130968636, 2130968946, 2130969249, 2130969469, 2130969509, 2130969658};
    public static final int[] ATTR_ARRAY_96 = {2130968964, 2130969250};
    public static final int[] ATTR_ARRAY_97 = {2130969765, 2130969766, 2130969767};
    public static final int[] ATTR_ARRAY_98 = {16843093, 16843097, 16843173, 2130969362, 2130969637};
    public static final int[] ATTR_ARRAY_99 = {2130968661, 2130969015, 2130969208, 2130969209, 2130969214, 2130969215, 2130969219, 2130969220, 2130969221, 2130969233, 2130969234, 2130969235, 2130969244, 2130969452};
    public static final int[] ATTR_ARRAY_100 = {2130969138, 2130969217, 2130969454, 2130969551, 2130969557};
    public static final int[] ATTR_ARRAY_101 = {16842931, 16842964, 16842973, 16843039, 2130968702, 2130968982, 2130968983, 2130969006, 2130969015, 2130969138, 2130969209, 2130969211, 2130969213, 2130969214, 2130969215, 2130969216, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969232, 2130969235, 2130969236, 2130969452, 2130969637, 2130969645, 2130969712, 2130969713, 2130969714, 2130969715, 2130969898};
    public static final int[] ATTR_ARRAY_102 = {2130968813, 2130969764};
    public static final int[] ATTR_ARRAY_103 = {2130968641, 2130968987, 2130968988, 2130968989, 2130969337, 2130969411, 2130969420, 2130969514, 2130969534, 2130969546, 2130969617, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969899, 2130969900, 2130969901};
    public static final int[] ATTR_ARRAY_104 = {16843126, 16843465, 2130969548};
    public static final int[] ATTR_ARRAY_105 = {2130969697};
    public static final int[] ATTR_ARRAY_106 = {16842972, 16843551, 2130969292, 2130969509, 2130969937};
    /**
     * Its one id, 2130969394, is also the middle entry, at position 1, of ATTR_ARRAY_33.
     */
    public static final int[] ATTR_ARRAY_107 = {2130969394};
    public static final int[] ATTR_ARRAY_108 = {2130969460, 2130969929};
    public static final int[] ATTR_ARRAY_109 = {2130969550, 2130969556};
    public static final int[] ATTR_ARRAY_110 = {16842948, 16842987, 16842993, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969251, 2130969615, 2130969677, 2130969688};
    public static final int[] ATTR_ARRAY_111 = {2130969201};
    public static final int[] ATTR_ARRAY_112 = {2130968689};
    public static final int[] ATTR_ARRAY_113 = {16842804, 16843087, 16843088, 2130968965, 2130968967, 2130969015, 2130969126, 2130969146, 2130969530, 2130969709, 2130969710, 2130969858};
    /**
     * Holds 27 ids, so positions run from 0 to 26. Seven are under 17000000, so the large ids
     * start at position 7 with 2130968631.
     */
    public static final int[] ATTR_ARRAY_114 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968631, 2130968632, 2130968643, 2130968818, 2130968899, 2130968966, 2130969133, 2130969138, 2130969146, 2130969173, 2130969248, 2130969597, 2130969598, 2130969626, 2130969627, 2130969628, 2130969716, 2130969725, 2130969926, 2130969938};
    public static final int[] ATTR_ARRAY_115 = {2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938};
    public static final int[] ATTR_ARRAY_116 = {2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130969637, 2130969645, 2130969709, 2130969710};
    public static final int[] ATTR_ARRAY_117 = {16843039, 16843040, 16843840, 2130968661, 2130968684, 2130968927, 2130969637, 2130969645};
    public static final int[] ATTR_ARRAY_118 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969135, 2130969136, 2130969242, 2130969243, 2130969461, 2130969836, 2130969837, 2130969841, 2130969842, 2130969843, 2130969847, 2130969848, 2130969849, 2130969853, 2130969854, 2130969855, 2130969903, 2130969904, 2130969905, 2130969910};
    public static final int[] ATTR_ARRAY_119 = {2130969674, 2130969675, 2130969676};
    public static final int[] ATTR_ARRAY_120 = {16843039, 2130968615, 2130968634, 2130968658, 2130968661, 2130968662, 2130969015, 2130969412, 2130969637, 2130969645};
    public static final int[] ATTR_ARRAY_121 = {16842930, 16843126, 16843131, 16843362, 2130969582};
    public static final int[] ATTR_ARRAY_122 = {16842960, 2130968907};
    public static final int[] ATTR_ARRAY_123 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Its one id, 16843161, is at position 0 in ATTR_ARRAY_10 and at position 1 in ATTR_ARRAY_9,
     * so the same id needs a different index in each array.
     */
    public static final int[] ATTR_ARRAY_124 = {16843161};
    public static final int[] ATTR_ARRAY_125 = {2130968968};
    public static final int[] ATTR_ARRAY_126 = {16843044, 16843045, 16843074, 2130969659, 2130969681, 2130969726, 2130969727, 2130969729, 2130969844, 2130969845, 2130969846, 2130969902, 2130969912, 2130969913};
    /**
     * Its one id, 2130969927, is the last entry of both ATTR_ARRAY_79, at position 10, and
     * ATTR_ARRAY_82, at position 1.
     */
    public static final int[] ATTR_ARRAY_127 = {2130969927};
    public static final int[] ATTR_ARRAY_128 = {16842754, 16842994, 16843087};
    /**
     * Holds 27 ids, all over 2130000000. Positions 0 to 21 hold the consecutive run 2130969730 to
     * 2130969751. After that, 2130969752 and 2130969755 are absent, so position 22 holds
     * 2130969753 and position 24 holds 2130969756. Any index past 21 cannot be found by adding it
     * to 2130969730.
     */
    public static final int[] ATTR_ARRAY_129 = {2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969753, 2130969754, 2130969756, 2130969757, 2130969758};
    public static final int[] ATTR_ARRAY_130 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969114, 2130969123, 2130969768, 2130969823};
    public static final int[] ATTR_ARRAY_131 = {2130969818};
    /**
     * Holds 72 ids, so positions run from 0 to 71. That span equals the full range of values held
     * by the VALUE constants. The first seven ids are under 17000000, and the last, at position
     * 71, is 2130969724.
     */
    public static final int[] ATTR_ARRAY_132 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969041, 2130969042, 2130969045, 2130969140, 2130969141, 2130969142, 2130969143, 2130969150, 2130969151, 2130969152, 2130969153, 2130969561, 2130969562, 2130969563, 2130969564, 2130969565, 2130969574, 2130969575, 2130969576, 2130969584, 2130969585, 2130969586, 2130969637, 2130969645, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696, 2130969722, 2130969723, 2130969724};
    public static final int[] ATTR_ARRAY_133 = {16842804, 2130969030, 2130969031};
    /**
     * Holds 30 ids, so positions run from 0 to 29. Two ids under 17000000 come first, and the run
     * 2130968910 to 2130968915 fills positions 5 to 10.
     */
    public static final int[] ATTR_ARRAY_134 = {16842927, 16843072, 2130968725, 2130968826, 2130968827, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130969358, 2130969360, 2130969413, 2130969452, 2130969528, 2130969529, 2130969582, 2130969717, 2130969719, 2130969720, 2130969859, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969870, 2130969871};
    public static final int[] ATTR_ARRAY_135 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968661};
    /**
     * All 12 of its ids also appear in ATTR_ARRAY_61. ATTR_ARRAY_61 starts with 16843551, which
     * this array lacks, so each shared small id sits one position later there. 2130969914 is at
     * position 11 here and at 16 there.
     */
    public static final int[] ATTR_ARRAY_136 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969914};
    public static final int[] ATTR_ARRAY_137 = {16842960, 2130968649, 2130968903, 2130968904, 2130969010, 2130969250, 2130969506, 2130969566, 2130969689, 2130969915, 2130969917};
    public static final int[] ATTR_ARRAY_138 = {2130968907, 2130969610, 2130969611, 2130969612, 2130969613};
    public static final int[] ATTR_ARRAY_139 = {16842752, 16842970, 2130969552, 2130969555, 2130969834};
    public static final int[] ATTR_ARRAY_140 = {16842964, 2130968661, 2130968662};
    /**
     * Its one id, 16842948, is the first entry of ATTR_ARRAY_38, ATTR_ARRAY_39, ATTR_ARRAY_41,
     * ATTR_ARRAY_66 and ATTR_ARRAY_110, and the second entry of ATTR_ARRAY_67.
     */
    public static final int[] ATTR_ARRAY_141 = {16842948};
    /**
     * Holds three ids, all under 17000000, so only positions 0 to 2 are valid. Its first id,
     * 16842960, also appears in ATTR_ARRAY_9, ATTR_ARRAY_38, ATTR_ARRAY_55, ATTR_ARRAY_90,
     * ATTR_ARRAY_122 and ATTR_ARRAY_137, at differing positions.
     */
    public static final int[] ATTR_ARRAY_142 = {16842960, 16842994, 16842995};
}
