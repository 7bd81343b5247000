package com.evvinia.lib.shelfapps;

// helper class containing view resource ids
public final  class ResourceIds {

    /**
     * Each constant's name spells its own value in hexadecimal, e.g. ID_7F0A0062 is 0x7F0A0062 =
     * 0x7F0A0000 (2131296256) + 0x62 (98) = 2131296354. Keep name and value in step when editing
     * one.
     */
    public static final int ID_7F0A0062 = 2131296354;
    public static final int ID_7F0A00AA = 2131296426;
    public static final int ID_7F0A012A = 2131296554;
    public static final int ID_7F0A018E = 2131296654;
    public static final int ID_7F0A01D8 = 2131296728;
    public static final int ID_7F0A020C = 2131296780;
    public static final int ID_7F0A0240 = 2131296832;
    public static final int ID_7F0A02BC = 2131296956;

    public static final int ID_7F0A0063 = 2131296355;
    public static final int ID_7F0A00AB = 2131296427;
    public static final int ID_7F0A012B = 2131296555;
    public static final int ID_7F0A018F = 2131296655;
    public static final int ID_7F0A01D9 = 2131296729;
    public static final int ID_7F0A020D = 2131296781;
    public static final int ID_7F0A0241 = 2131296833;
    public static final int ID_7F0A02BD = 2131296957;

    public static final int ID_7F0A0064 = 2131296356;
    public static final int ID_7F0A00AC = 2131296428;
    public static final int ID_7F0A012C = 2131296556;
    public static final int ID_7F0A0190 = 2131296656;
    public static final int ID_7F0A01DA = 2131296730;
    public static final int ID_7F0A020E = 2131296782;
    public static final int ID_7F0A0242 = 2131296834;
    public static final int ID_7F0A02BE = 2131296958;

    public static final int ID_7F0A0065 = 2131296357;
    public static final int ID_7F0A00BE = 2131296446;
    public static final int ID_7F0A012D = 2131296557;
    public static final int ID_7F0A0191 = 2131296657;
    public static final int ID_7F0A01DB = 2131296731;
    public static final int ID_7F0A020F = 2131296783;
    public static final int ID_7F0A0243 = 2131296835;
    public static final int ID_7F0A02BF = 2131296959;

    public static final int ID_7F0A0066 = 2131296358;
    public static final int ID_7F0A00CA = 2131296458;
    public static final int ID_7F0A013D = 2131296573;
    public static final int ID_7F0A0192 = 2131296658;
    public static final int ID_7F0A01DC = 2131296732;
    public static final int ID_7F0A0210 = 2131296784;
    public static final int ID_7F0A0244 = 2131296836;
    public static final int ID_7F0A02C0 = 2131296960;

    public static final int ID_7F0A0067 = 2131296359;
    public static final int ID_7F0A00CB = 2131296459;
    public static final int ID_7F0A0146 = 2131296582;
    public static final int ID_7F0A0193 = 2131296659;
    public static final int ID_7F0A01DD = 2131296733;
    public static final int ID_7F0A0211 = 2131296785;
    public static final int ID_7F0A0245 = 2131296837;
    public static final int ID_7F0A02CF = 2131296975;

    public static final int ID_7F0A0068 = 2131296360;
    public static final int ID_7F0A00CC = 2131296460;
    public static final int ID_7F0A014B = 2131296587;
    public static final int ID_7F0A0194 = 2131296660;
    public static final int ID_7F0A01DE = 2131296734;
    public static final int ID_7F0A0212 = 2131296786;
    public static final int ID_7F0A0246 = 2131296838;
    public static final int ID_7F0A02EE = 2131297006;

    public static final int ID_7F0A0069 = 2131296361;
    public static final int ID_7F0A00CD = 2131296461;
    public static final int ID_7F0A014D = 2131296589;
    public static final int ID_7F0A0195 = 2131296661;
    public static final int ID_7F0A01DF = 2131296735;
    public static final int ID_7F0A0213 = 2131296787;
    public static final int ID_7F0A024F = 2131296847;
    public static final int ID_7F0A02EF = 2131297007;

    public static final int ID_7F0A006A = 2131296362;
    public static final int ID_7F0A00CE = 2131296462;
    public static final int ID_7F0A0155 = 2131296597;
    public static final int ID_7F0A0196 = 2131296662;
    public static final int ID_7F0A01E0 = 2131296736;
    public static final int ID_7F0A0214 = 2131296788;
    public static final int ID_7F0A0254 = 2131296852;
    public static final int ID_7F0A02F3 = 2131297011;

    public static final int ID_7F0A006B = 2131296363;
    public static final int ID_7F0A00CF = 2131296463;
    public static final int ID_7F0A0156 = 2131296598;
    public static final int ID_7F0A0197 = 2131296663;
    public static final int ID_7F0A01E1 = 2131296737;
    public static final int ID_7F0A0215 = 2131296789;
    public static final int ID_7F0A025A = 2131296858;
    public static final int ID_7F0A0313 = 2131297043;

    public static final int ID_7F0A006C = 2131296364;
    public static final int ID_7F0A00DD = 2131296477;
    public static final int ID_7F0A0159 = 2131296601;
    public static final int ID_7F0A0198 = 2131296664;
    public static final int ID_7F0A01E2 = 2131296738;
    public static final int ID_7F0A0216 = 2131296790;
    public static final int ID_7F0A025B = 2131296859;
    public static final int ID_7F0A0314 = 2131297044;

    public static final int ID_7F0A006D = 2131296365;
    public static final int ID_7F0A00E7 = 2131296487;
    /**
     * ImageChoiceAdapter looks up this id and imageViewId in every row view it builds. When the
     * row is inflated from the layout and that layout has no view with the id, findViewById
     * returns null and the visibility calls on it throw NullPointerException.
     */
    public static final int textViewId = 2131296602;
    public static final int ID_7F0A0199 = 2131296665;
    public static final int ID_7F0A01E3 = 2131296739;
    public static final int ID_7F0A0217 = 2131296791;
    public static final int ID_7F0A025D = 2131296861;
    public static final int ID_7F0A0315 = 2131297045;

    public static final int ID_7F0A006E = 2131296366;
    public static final int ID_7F0A00EB = 2131296491;
    public static final int imageViewId = 2131296603;
    public static final int ID_7F0A019A = 2131296666;
    public static final int ID_7F0A01E4 = 2131296740;
    public static final int ID_7F0A0218 = 2131296792;
    public static final int ID_7F0A025E = 2131296862;
    public static final int ID_7F0A0316 = 2131297046;

    public static final int ID_7F0A006F = 2131296367;
    public static final int ID_7F0A00EC = 2131296492;
    public static final int ID_7F0A015C = 2131296604;
    public static final int ID_7F0A019B = 2131296667;
    public static final int ID_7F0A01E5 = 2131296741;
    public static final int ID_7F0A0219 = 2131296793;
    public static final int ID_7F0A0260 = 2131296864;
    public static final int ID_7F0A0317 = 2131297047;

    public static final int ID_7F0A0070 = 2131296368;
    public static final int ID_7F0A00ED = 2131296493;
    public static final int ID_7F0A015D = 2131296605;
    public static final int ID_7F0A019D = 2131296669;
    public static final int ID_7F0A01E6 = 2131296742;
    public static final int ID_7F0A021A = 2131296794;
    public static final int ID_7F0A0261 = 2131296865;
    public static final int ID_7F0A0318 = 2131297048;

    public static final int ID_7F0A0071 = 2131296369;
    public static final int ID_7F0A00EE = 2131296494;
    public static final int ID_7F0A015E = 2131296606;
    public static final int ID_7F0A019E = 2131296670;
    public static final int ID_7F0A01E7 = 2131296743;
    public static final int ID_7F0A021B = 2131296795;
    public static final int ID_7F0A0269 = 2131296873;
    public static final int ID_7F0A0319 = 2131297049;

    public static final int ID_7F0A0072 = 2131296370;
    public static final int ID_7F0A00F1 = 2131296497;
    public static final int ID_7F0A015F = 2131296607;
    public static final int ID_7F0A019F = 2131296671;
    public static final int ID_7F0A01E8 = 2131296744;
    public static final int ID_7F0A021C = 2131296796;
    public static final int ID_7F0A0270 = 2131296880;
    public static final int ID_7F0A031A = 2131297050;

    public static final int ID_7F0A0074 = 2131296372;
    public static final int ID_7F0A00F2 = 2131296498;
    public static final int ID_7F0A0160 = 2131296608;
    public static final int ID_7F0A01A0 = 2131296672;
    public static final int ID_7F0A01E9 = 2131296745;
    public static final int ID_7F0A021D = 2131296797;
    public static final int ID_7F0A0271 = 2131296881;

    public static final int ID_7F0A0084 = 2131296388;
    public static final int ID_7F0A00FD = 2131296509;
    public static final int ID_7F0A0161 = 2131296609;
    public static final int ID_7F0A01A3 = 2131296675;
    public static final int ID_7F0A01EA = 2131296746;
    public static final int ID_7F0A021E = 2131296798;
    public static final int ID_7F0A0273 = 2131296883;

    public static final int ID_7F0A0085 = 2131296389;
    public static final int ID_7F0A0101 = 2131296513;
    public static final int ID_7F0A0162 = 2131296610;
    public static final int ID_7F0A01A4 = 2131296676;
    public static final int ID_7F0A01EB = 2131296747;
    public static final int ID_7F0A021F = 2131296799;
    public static final int ID_7F0A0274 = 2131296884;

    public static final int ID_7F0A0086 = 2131296390;
    public static final int ID_7F0A0103 = 2131296515;
    public static final int ID_7F0A0163 = 2131296611;
    public static final int ID_7F0A01A5 = 2131296677;
    public static final int ID_7F0A01EC = 2131296748;
    public static final int ID_7F0A0220 = 2131296800;
    public static final int ID_7F0A0275 = 2131296885;

    public static final int ID_7F0A0087 = 2131296391;
    public static final int ID_7F0A0105 = 2131296517;
    public static final int ID_7F0A0164 = 2131296612;
    public static final int ID_7F0A01A6 = 2131296678;
    public static final int ID_7F0A01ED = 2131296749;
    public static final int ID_7F0A0221 = 2131296801;
    public static final int ID_7F0A0276 = 2131296886;

    public static final int ID_7F0A0089 = 2131296393;
    public static final int ID_7F0A0107 = 2131296519;
    public static final int ID_7F0A0166 = 2131296614;
    public static final int ID_7F0A01A8 = 2131296680;
    public static final int ID_7F0A01EE = 2131296750;
    public static final int ID_7F0A0222 = 2131296802;
    public static final int ID_7F0A0277 = 2131296887;

    public static final int ID_7F0A008A = 2131296394;
    public static final int ID_7F0A0109 = 2131296521;
    public static final int ID_7F0A0167 = 2131296615;
    public static final int ID_7F0A01A9 = 2131296681;
    public static final int ID_7F0A01EF = 2131296751;
    public static final int ID_7F0A0223 = 2131296803;
    public static final int ID_7F0A027A = 2131296890;

    public static final int ID_7F0A008B = 2131296395;
    public static final int ID_7F0A010B = 2131296523;
    public static final int ID_7F0A0168 = 2131296616;
    public static final int ID_7F0A01AC = 2131296684;
    public static final int ID_7F0A01F0 = 2131296752;
    public static final int ID_7F0A0224 = 2131296804;
    public static final int ID_7F0A027C = 2131296892;

    public static final int ID_7F0A008C = 2131296396;
    public static final int ID_7F0A010C = 2131296524;
    public static final int ID_7F0A016A = 2131296618;
    public static final int ID_7F0A01B3 = 2131296691;
    public static final int ID_7F0A01F1 = 2131296753;
    public static final int ID_7F0A0225 = 2131296805;
    public static final int ID_7F0A027D = 2131296893;

    public static final int ID_7F0A002A = 2131296298;
    public static final int ID_7F0A008D = 2131296397;
    public static final int ID_7F0A010D = 2131296525;
    public static final int ID_7F0A016C = 2131296620;
    public static final int ID_7F0A01B4 = 2131296692;
    public static final int ID_7F0A01F2 = 2131296754;
    public static final int ID_7F0A0226 = 2131296806;
    public static final int ID_7F0A027E = 2131296894;

    public static final int ID_7F0A0030 = 2131296304;
    public static final int ID_7F0A008E = 2131296398;
    public static final int ID_7F0A010E = 2131296526;
    public static final int ID_7F0A016D = 2131296621;
    public static final int ID_7F0A01B6 = 2131296694;
    public static final int ID_7F0A01F3 = 2131296755;
    public static final int ID_7F0A0227 = 2131296807;
    public static final int ID_7F0A0281 = 2131296897;

    public static final int ID_7F0A0033 = 2131296307;
    public static final int ID_7F0A008F = 2131296399;
    public static final int ID_7F0A010F = 2131296527;
    public static final int ID_7F0A016E = 2131296622;
    public static final int ID_7F0A01B7 = 2131296695;
    public static final int ID_7F0A01F4 = 2131296756;
    public static final int ID_7F0A0228 = 2131296808;
    public static final int ID_7F0A0282 = 2131296898;

    public static final int ID_7F0A0035 = 2131296309;
    public static final int ID_7F0A0090 = 2131296400;
    public static final int ID_7F0A0110 = 2131296528;
    public static final int ID_7F0A016F = 2131296623;
    public static final int ID_7F0A01B8 = 2131296696;
    public static final int ID_7F0A01F5 = 2131296757;
    public static final int ID_7F0A0229 = 2131296809;
    public static final int ID_7F0A028F = 2131296911;

    public static final int ID_7F0A003B = 2131296315;
    public static final int ID_7F0A0091 = 2131296401;
    public static final int ID_7F0A0111 = 2131296529;
    public static final int ID_7F0A0170 = 2131296624;
    public static final int ID_7F0A01B9 = 2131296697;
    public static final int ID_7F0A01F6 = 2131296758;
    public static final int ID_7F0A022A = 2131296810;
    public static final int ID_7F0A0295 = 2131296917;

    public static final int ID_7F0A0049 = 2131296329;
    public static final int ID_7F0A0092 = 2131296402;
    public static final int ID_7F0A0112 = 2131296530;
    public static final int ID_7F0A0171 = 2131296625;
    public static final int ID_7F0A01BC = 2131296700;
    public static final int ID_7F0A01F7 = 2131296759;
    public static final int ID_7F0A022B = 2131296811;
    public static final int ID_7F0A029D = 2131296925;

    public static final int ID_7F0A004A = 2131296330;
    public static final int ID_7F0A0093 = 2131296403;
    public static final int ID_7F0A0114 = 2131296532;
    public static final int ID_7F0A0172 = 2131296626;
    public static final int ID_7F0A01BD = 2131296701;
    public static final int ID_7F0A01F8 = 2131296760;
    public static final int ID_7F0A022C = 2131296812;
    public static final int ID_7F0A02A3 = 2131296931;

    public static final int ID_7F0A004B = 2131296331;
    public static final int ID_7F0A0094 = 2131296404;
    public static final int ID_7F0A0115 = 2131296533;
    public static final int ID_7F0A0176 = 2131296630;
    public static final int ID_7F0A01BE = 2131296702;
    public static final int ID_7F0A01F9 = 2131296761;
    public static final int ID_7F0A022D = 2131296813;
    public static final int ID_7F0A02A9 = 2131296937;

    public static final int ID_7F0A004C = 2131296332;
    public static final int ID_7F0A0095 = 2131296405;
    public static final int ID_7F0A0116 = 2131296534;
    public static final int ID_7F0A0178 = 2131296632;
    public static final int ID_7F0A01BF = 2131296703;
    public static final int ID_7F0A01FA = 2131296762;
    public static final int ID_7F0A022E = 2131296814;
    public static final int ID_7F0A02AA = 2131296938;

    public static final int ID_7F0A004D = 2131296333;
    public static final int ID_7F0A0098 = 2131296408;
    public static final int ID_7F0A0117 = 2131296535;
    public static final int ID_7F0A0179 = 2131296633;
    public static final int ID_7F0A01C0 = 2131296704;
    public static final int ID_7F0A01FB = 2131296763;
    public static final int ID_7F0A022F = 2131296815;
    public static final int ID_7F0A02AB = 2131296939;

    public static final int ID_7F0A004E = 2131296334;
    public static final int ID_7F0A0099 = 2131296409;
    public static final int ID_7F0A0118 = 2131296536;
    public static final int ID_7F0A017B = 2131296635;
    public static final int ID_7F0A01C3 = 2131296707;
    public static final int ID_7F0A01FC = 2131296764;
    public static final int ID_7F0A0230 = 2131296816;
    public static final int ID_7F0A02AC = 2131296940;

    public static final int ID_7F0A004F = 2131296335;
    public static final int ID_7F0A009A = 2131296410;
    public static final int ID_7F0A0119 = 2131296537;
    public static final int ID_7F0A017C = 2131296636;
    public static final int ID_7F0A01C9 = 2131296713;
    public static final int ID_7F0A01FD = 2131296765;
    public static final int ID_7F0A0231 = 2131296817;
    public static final int ID_7F0A02AD = 2131296941;

    public static final int ID_7F0A0050 = 2131296336;
    public static final int ID_7F0A009B = 2131296411;
    public static final int ID_7F0A011A = 2131296538;
    public static final int ID_7F0A017D = 2131296637;
    public static final int ID_7F0A01CA = 2131296714;
    public static final int ID_7F0A01FE = 2131296766;
    public static final int ID_7F0A0232 = 2131296818;
    public static final int ID_7F0A02AE = 2131296942;

    public static final int ID_7F0A0051 = 2131296337;
    public static final int ID_7F0A009C = 2131296412;
    public static final int ID_7F0A011B = 2131296539;
    public static final int ID_7F0A017E = 2131296638;
    public static final int ID_7F0A01CB = 2131296715;
    public static final int ID_7F0A01FF = 2131296767;
    public static final int ID_7F0A0233 = 2131296819;
    public static final int ID_7F0A02AF = 2131296943;

    public static final int ID_7F0A0052 = 2131296338;
    public static final int ID_7F0A009D = 2131296413;
    public static final int ID_7F0A011C = 2131296540;
    public static final int ID_7F0A017F = 2131296639;
    public static final int ID_7F0A01CC = 2131296716;
    public static final int ID_7F0A0200 = 2131296768;
    public static final int ID_7F0A0234 = 2131296820;
    public static final int ID_7F0A02B0 = 2131296944;

    public static final int ID_7F0A0053 = 2131296339;
    public static final int ID_7F0A009E = 2131296414;
    public static final int ID_7F0A011D = 2131296541;
    public static final int ID_7F0A0180 = 2131296640;
    public static final int ID_7F0A01CD = 2131296717;
    public static final int ID_7F0A0201 = 2131296769;
    public static final int ID_7F0A0235 = 2131296821;
    public static final int ID_7F0A02B1 = 2131296945;

    public static final int ID_7F0A0057 = 2131296343;
    public static final int ID_7F0A009F = 2131296415;
    public static final int ID_7F0A011F = 2131296543;
    public static final int ID_7F0A0181 = 2131296641;
    public static final int ID_7F0A01CE = 2131296718;
    public static final int ID_7F0A0202 = 2131296770;
    public static final int ID_7F0A0236 = 2131296822;
    public static final int ID_7F0A02B2 = 2131296946;

    public static final int ID_7F0A0058 = 2131296344;
    public static final int ID_7F0A00A0 = 2131296416;
    public static final int ID_7F0A0120 = 2131296544;
    public static final int ID_7F0A0182 = 2131296642;
    public static final int ID_7F0A01CF = 2131296719;
    public static final int ID_7F0A0203 = 2131296771;
    public static final int ID_7F0A0237 = 2131296823;
    public static final int ID_7F0A02B3 = 2131296947;

    public static final int ID_7F0A0059 = 2131296345;
    public static final int ID_7F0A00A1 = 2131296417;
    public static final int ID_7F0A0122 = 2131296546;
    public static final int ID_7F0A0183 = 2131296643;
    public static final int ID_7F0A01D0 = 2131296720;
    public static final int ID_7F0A0204 = 2131296772;
    public static final int ID_7F0A0238 = 2131296824;
    public static final int ID_7F0A02B4 = 2131296948;

    public static final int ID_7F0A005A = 2131296346;
    public static final int ID_7F0A00A2 = 2131296418;
    public static final int ID_7F0A0123 = 2131296547;
    public static final int ID_7F0A0184 = 2131296644;
    public static final int ID_7F0A01D1 = 2131296721;
    public static final int ID_7F0A0205 = 2131296773;
    public static final int ID_7F0A0239 = 2131296825;
    public static final int ID_7F0A02B5 = 2131296949;

    public static final int ID_7F0A005B = 2131296347;
    public static final int ID_7F0A00A3 = 2131296419;
    public static final int ID_7F0A0124 = 2131296548;
    public static final int ID_7F0A0187 = 2131296647;
    public static final int ID_7F0A01D2 = 2131296722;
    public static final int ID_7F0A0206 = 2131296774;
    public static final int ID_7F0A023A = 2131296826;
    public static final int ID_7F0A02B6 = 2131296950;

    public static final int ID_7F0A005C = 2131296348;
    public static final int ID_7F0A00A4 = 2131296420;
    public static final int ID_7F0A0125 = 2131296549;
    public static final int ID_7F0A0188 = 2131296648;
    public static final int ID_7F0A01D3 = 2131296723;
    public static final int ID_7F0A0207 = 2131296775;
    public static final int ID_7F0A023B = 2131296827;
    public static final int ID_7F0A02B7 = 2131296951;

    public static final int ID_7F0A005E = 2131296350;
    public static final int ID_7F0A00A5 = 2131296421;
    public static final int ID_7F0A0126 = 2131296550;
    public static final int ID_7F0A018A = 2131296650;
    public static final int ID_7F0A01D4 = 2131296724;
    public static final int ID_7F0A0208 = 2131296776;
    public static final int ID_7F0A023C = 2131296828;
    public static final int ID_7F0A02B8 = 2131296952;

    public static final int ID_7F0A005F = 2131296351;
    public static final int ID_7F0A00A6 = 2131296422;
    public static final int ID_7F0A0127 = 2131296551;
    public static final int ID_7F0A018B = 2131296651;
    public static final int ID_7F0A01D5 = 2131296725;
    public static final int ID_7F0A0209 = 2131296777;
    public static final int ID_7F0A023D = 2131296829;
    public static final int ID_7F0A02B9 = 2131296953;

    public static final int ID_7F0A0060 = 2131296352;
    public static final int ID_7F0A00A7 = 2131296423;
    public static final int ID_7F0A0128 = 2131296552;
    public static final int ID_7F0A018C = 2131296652;
    public static final int ID_7F0A01D6 = 2131296726;
    public static final int ID_7F0A020A = 2131296778;
    public static final int ID_7F0A023E = 2131296830;
    public static final int ID_7F0A02BA = 2131296954;

    public static final int ID_7F0A0061 = 2131296353;
    public static final int ID_7F0A00A9 = 2131296425;
    public static final int ID_7F0A0129 = 2131296553;
    public static final int ID_7F0A018D = 2131296653;
    public static final int ID_7F0A01D7 = 2131296727;
    public static final int ID_7F0A020B = 2131296779;
    public static final int ID_7F0A023F = 2131296831;
    public static final int ID_7F0A02BB = 2131296955;

}
